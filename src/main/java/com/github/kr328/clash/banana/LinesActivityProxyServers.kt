/*
 * Parses a profile YAML file and fills the activity's proxyServerAddress map from name to server.
 * It returns true only when a non-empty proxy list was found.
 */
package com.github.kr328.clash.banana

import com.blankj.utilcode.util.LogUtils
import java.io.File
import java.io.FileInputStream
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

internal fun LinesActivity.readProxyServers(profileFile: File): Boolean {
    // SafeConstructor limits loading to standard YAML types such as maps, lists and strings.
    val yaml = Yaml(SafeConstructor(LoaderOptions()))
    val profile = try {
        // A read or parse error, or a top-level value that is not a map, makes the function return
        // false.
        FileInputStream(profileFile).use { yaml.load<Any?>(it) } as? Map<*, *>
    } catch (e: Exception) {
        LogUtils.dTag("LinesActivity", "解析订阅文件出错$e")
        null
    } ?: return false

    // Falls back to the "proxies" key when "Proxy" is missing or empty.
    val proxies = (profile["Proxy"] as? List<*>).orEmpty()
        .ifEmpty { (profile["proxies"] as? List<*>).orEmpty() }
    if (proxies.isEmpty()) return false

    // The map is cleared only once a non-empty list exists, so a failed read keeps the earlier
    // entries.
    proxyServerAddress.clear()
    proxies.forEach { item ->
        val proxy = item as Map<*, *>
        val name = proxy["name"] as String
        val server = proxy["server"] as String
        // Entries with an empty name or server are skipped, and a repeated name keeps the last
        // server.
        if (name.isNotEmpty() && server.isNotEmpty()) {
            proxyServerAddress[name] = server
        }
    }
    return true
}
