/*
 * Selects the chosen proxy in the default group and records it as the current node. It then
 * returns the node's name under "curNodeName" as the result and closes.
 */
package com.github.kr328.clash.banana

import android.app.Activity
import android.content.Intent
import com.github.kr328.clash.core.model.Proxy

internal suspend fun LinesActivity.changeLineSelection(proxy: Proxy) {
    val group = proxyGroup ?: return
    // Choosing the node that is already current does nothing and keeps the activity open.
    if (proxy.name == group.now) return

    setGroupSelected(defaultProxyGroup, proxy.name)
    group.now = proxy.name
    linesAdapter.notifyDataSetChanged()

    val intent = Intent().putExtra("curNodeName", group.now)
    setResult(Activity.RESULT_OK, intent)
    finish()
}
