// Replacement for the proxy core (not served by any registry): it reads a loaded profile's YAML for
// its proxies and proxy groups and keeps each group's selection and the tunnel mode. It moves no
// traffic; the tunnel itself is a device the VPN service stand-in only pretends to run.
package com.github.kr328.clash.core

import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.TunnelState
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object Clash {
    enum class OverrideSlot { Persist, Session }

    private var groups = linkedMapOf<String, ProxyGroup>()
    private var profileMode = TunnelState.Mode.Rule
    private val overrides = mutableMapOf<OverrideSlot, ConfigurationOverride>()

    /** Loads dir/config.yaml; the result fails when the file is missing or not a profile. */
    fun load(dir: File): CompletableDeferred<Unit> {
        val result = CompletableDeferred<Unit>()
        try {
            val root = File(dir, "config.yaml").inputStream().use {
                Yaml(SafeConstructor(LoaderOptions())).load<Any?>(it) as Map<*, *>
            }
            val proxies = ((root["proxies"] ?: root["Proxy"]) as? List<*>).orEmpty().map {
                val item = it as Map<*, *>
                Proxy(item["name"].toString(), item["type"]?.toString() ?: "")
            }
            val byName = proxies.associateBy { it.name }
            val loaded = linkedMapOf<String, ProxyGroup>()
            ((root["proxy-groups"] ?: root["Proxy Group"]) as? List<*>).orEmpty().forEach {
                val item = it as Map<*, *>
                val name = item["name"].toString()
                val members = (item["proxies"] as? List<*>).orEmpty().map { member ->
                    byName[member.toString()] ?: Proxy(member.toString(), "Group")
                }
                loaded[name] = ProxyGroup(item["type"]?.toString() ?: "select", members, members.firstOrNull()?.name ?: "")
            }
            val all = proxies + loaded.keys.map { Proxy(it, "Group") }
            loaded["GLOBAL"] = ProxyGroup("select", all, all.firstOrNull()?.name ?: "")
            groups = loaded
            profileMode = (root["mode"] as? String)?.let { mode ->
                TunnelState.Mode.values().firstOrNull { it.name.equals(mode, true) }
            } ?: TunnelState.Mode.Rule
            result.complete(Unit)
        } catch (e: Exception) {
            result.completeExceptionally(e)
        }
        return result
    }

    /** Selects name in group; false when either is unknown, and the selection is then kept. */
    fun patchSelector(group: String, name: String): Boolean {
        val target = groups[group] ?: return false
        if (target.proxies.none { it.name == name }) return false
        target.now = name
        return true
    }

    /** A copy of the group, or an empty group when the loaded profile has none of that name. */
    fun queryGroup(name: String): ProxyGroup =
        groups[name]?.let { it.copy(proxies = it.proxies.toList()) } ?: ProxyGroup("select", emptyList(), "")

    fun queryOverride(slot: OverrideSlot) = overrides[slot]?.copy() ?: ConfigurationOverride()

    fun patchOverride(slot: OverrideSlot, override: ConfigurationOverride) {
        overrides[slot] = override.copy()
    }

    /** The mode in force: the session override, then the persisted one, then the profile's. */
    fun queryTunnelState() = TunnelState(
        overrides[OverrideSlot.Session]?.mode ?: overrides[OverrideSlot.Persist]?.mode ?: profileMode
    )
}
