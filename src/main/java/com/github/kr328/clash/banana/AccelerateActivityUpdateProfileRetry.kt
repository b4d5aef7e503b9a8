/*
 * Repairs a profile's local state: commits it when not yet imported, then activates it if not
 * already active, logging each case.
 */
package com.github.kr328.clash.banana

import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

suspend fun IProfileManager.updateProfileRetry(profile: Profile) {
    if (!profile.imported) {
        LogUtils.dTag("AccelerateActivity", "本地配置url和web下发一致，本地配置文件未导入，重新激活")
        commit(profile.uuid, null)
    }
    if (profile.active) {
        LogUtils.dTag("AccelerateActivity", "本地配置url和web下发一致，本地配置文件已激活")
    } else {
        LogUtils.dTag("AccelerateActivity", "本地配置url和web下发一致，本地配置文件未激活，重新激活")
        // A failing setActive is caught and only logged, so callers don't see that error.
        try {
            setActive(profile)
        } catch (e: Exception) {
            LogUtils.dTag("AccelerateActivity", "本地配置url和web下发一致，本地配置文件未激活，重新激活没激活失败")
        }
    }
}
