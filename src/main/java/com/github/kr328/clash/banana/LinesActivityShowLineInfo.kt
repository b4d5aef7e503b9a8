/*
 * Asks the Clash service manager for the group named by defaultProxyGroup, in default sort order,
 * and may return null.
 */
package com.github.kr328.clash.banana

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

internal fun LinesActivity.queryDefaultProxyGroup(
    manager: IClashManager,
): ProxyGroup? {
    return manager.queryProxyGroup(defaultProxyGroup, ProxySort.Default)
}
