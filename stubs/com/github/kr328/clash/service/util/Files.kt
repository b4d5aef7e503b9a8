// Stand-in for the proxy service's file and broadcast helpers (not served by any registry).
package com.github.kr328.clash.service.util

import android.content.Context
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.store.ServiceStore
import java.io.File
import java.util.UUID

/** Downloaded profiles, one folder per profile uuid holding its config.yaml. */
fun Context.getImportedDir() = File(filesDir, "imported")

/** The scratch folder a profile is prepared in before it replaces the imported one. */
fun Context.getProcessingDir() = File(filesDir, "processing")

fun Context.sendProfileLoaded(uuid: UUID) {
    Remote.broadcasts.post { onProfileLoaded() }
}

/** Reloads the core when the changed profile is the loaded one, then tells the observers. */
fun Context.sendProfileChanged(uuid: UUID) {
    if (StatusProvider.serviceRunning && ServiceStore(this).activeProfile == uuid) {
        Clash.load(getImportedDir().resolve(uuid.toString()))
    }
    Remote.broadcasts.post { onProfileChanged() }
}
