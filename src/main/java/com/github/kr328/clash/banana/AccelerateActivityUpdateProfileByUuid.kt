/*
 * Finds the profile by UUID, returning quietly if absent, then patches it with its current fields,
 * commits with progress logging, and activates it.
 */
package com.github.kr328.clash.banana

import android.util.Log

import com.github.kr328.clash.service.remote.IProfileManager

import java.util.UUID

suspend fun IProfileManager.updateProfileByUuid(uuid: UUID) {
    val profile = queryByUUID(uuid) ?: return
    patch(profile.uuid, profile.name, profile.source, profile.interval)
    commit(profile.uuid) {
        Log.d("AccelerateActivity", "下载文件进度: $it")
    }
    setActive(profile)
}
