// Stand-in for the proxy app's service helpers (not served by any registry). The VPN tunnel is a
// device: starting and stopping only mark the service running or stopped and tell the observers.
package com.github.kr328.clash.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.remote.ClashManager
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.kr328.clash.service.remote.ProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun <T> withClash(block: suspend IClashManager.() -> T): T =
    withContext(Dispatchers.IO) { ClashManager.block() }

private val profileLock = Mutex()

/** One profile call at a time, as the service handles them, so downloads never overlap. */
suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T =
    withContext(Dispatchers.IO) { profileLock.withLock { ProfileManager.block() } }

/** Returns the VPN permission intent while the platform asks for one; otherwise starts. */
fun Context.startClashService(): Intent? {
    VpnService.prepare(this)?.let { return it }
    Remote.broadcasts.clashRunning = true
    Remote.broadcasts.post { onStarted() }
    return null
}

fun Context.stopClashService() {
    Remote.broadcasts.clashRunning = false
    Remote.broadcasts.post { onStopped(null) }
}

/** Tracks the app's created activities. */
object ApplicationObserver : Application.ActivityLifecycleCallbacks {
    private val created = linkedSetOf<Activity>()
    val activities: Set<Activity> get() = created.toSet()

    fun attach(application: Application) {
        created.clear()
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        created.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        created.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
