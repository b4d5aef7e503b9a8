// Stand-in for the proxy service's status holder (not served by any registry).
package com.github.kr328.clash.service

/** Whether the core has a profile loaded, and that profile's name. */
object StatusProvider {
    var serviceRunning = false
    var currentProfile: String? = null
}
