/*
 * Extension that fetches the proxy group named by the activity's defaultProxyGroup from the Clash
 * manager, using default sorting.
 */
package com.github.kr328.clash.banana

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

suspend fun AccelerateActivity.queryDefaultProxyGroup(manager: IClashManager): ProxyGroup {
    return manager.queryProxyGroup(defaultProxyGroup, ProxySort.Default)
}
