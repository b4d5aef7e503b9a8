// Stand-in for the proxy core's model classes (not served by any registry): only the members the
// app uses.
package com.github.kr328.clash.core.model

class TunnelState(val mode: Mode) {
    enum class Mode { Direct, Global, Rule }
}

enum class ProxySort { Default, Title, Delay }

/** One proxy of a group; name is what the group's selection refers to. */
data class Proxy(val name: String, val type: String)

/** A proxy group of the loaded profile, with its current selection in now. */
data class ProxyGroup(val type: String, val proxies: List<Proxy>, var now: String)

/** The settings that override the profile's own; a null mode keeps the profile's mode. */
data class ConfigurationOverride(var mode: TunnelState.Mode? = null)
