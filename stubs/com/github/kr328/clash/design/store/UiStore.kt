// Stand-in for the proxy app's UI settings store (not served by any registry).
package com.github.kr328.clash.design.store

import android.content.Context

class UiStore(context: Context) {
    enum class DarkMode { Auto, ForceLight, ForceDark }

    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    var darkMode: DarkMode
        get() = DarkMode.valueOf(prefs.getString("dark_mode", null) ?: DarkMode.Auto.name)
        set(value) = prefs.edit().putString("dark_mode", value.name).apply()
}
