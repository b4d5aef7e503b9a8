// Stand-in for the app's link to the proxy service (not served by any registry): it holds whether
// the VPN service runs and tells the registered observers about the service's events.
package com.github.kr328.clash.remote

import android.os.Handler
import android.os.Looper

object Remote {
    val broadcasts = Broadcasts()
}

class Broadcasts {
    interface Observer {
        fun onServiceRecreated()
        fun onStarted()
        fun onStopped(cause: String?)
        fun onProfileChanged()
        fun onProfileLoaded()
    }

    var clashRunning = false
    val receivers = mutableListOf<Observer>()
    private val handler = Handler(Looper.getMainLooper())

    /** Runs event for each registered observer on the main thread. */
    fun post(event: Observer.() -> Unit) {
        handler.post { receivers.toList().forEach(event) }
    }
}
