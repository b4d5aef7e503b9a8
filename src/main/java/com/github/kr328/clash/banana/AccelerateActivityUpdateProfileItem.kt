/*
 * Patches the given profile with its own name, source and interval, commits it while logging
 * progress, then makes it active.
 */
package com.github.kr328.clash.banana

import android.util.Log

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

suspend fun IProfileManager.updateProfileItem(profile: Profile) {
    patch(profile.uuid, profile.name, profile.source, profile.interval)
    commit(profile.uuid) {
        Log.d("AccelerateActivity", "更新文件进度: $it")
    }
    this.setActive(profile)
}
