/*
 * Click handler dispatched on type: 0 runs the activity's update check for a logged-in user, 1
 * reports a WeChat share from ShareDialog, and any other value sends target a back press.
 */
package com.github.kr328.clash.banana

import android.app.Activity
import android.view.View
import com.github.kr328.clash.banana.weight.ShareDialog

// type selects which shared handler runs for target
class AccelerateMultiClickListener(private val target: Any, private val type: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            0 -> {
                (target as AccelerateActivity).apply {
                    // Only a false loginBlock result leads to closing the sidebar and calling
                    // checkUpdate(true).
                    if (!loginBlock()) {
                        closeSidebar()
                        checkUpdate(true)
                    }
                }
            }

            1 -> {
                (target as ShareDialog).apply {
                    // Dismiss is requested before the share callback, as in the QQ handler.
                    dismiss()
                    onShareTypeClickListener.invoke("wechat")
                }
            }

            else -> {
                (target as Activity).onBackPressed()
            }
        }
    }
}
