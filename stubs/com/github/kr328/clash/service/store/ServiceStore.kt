// Stand-in for the proxy service's settings store (not served by any registry).
package com.github.kr328.clash.service.store

import android.content.Context
import java.util.UUID

class ServiceStore(context: Context) {
    private val prefs = context.getSharedPreferences("clash_service", Context.MODE_PRIVATE)

    var activeProfile: UUID?
        get() = prefs.getString("active_profile", null)?.let(UUID::fromString)
        set(value) = prefs.edit().putString("active_profile", value?.toString()).apply()
}
