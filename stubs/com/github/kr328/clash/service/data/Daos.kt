// Replacement for the proxy service's profile and selection tables (not served by any registry),
// kept as JSON in the app's shared preferences.
package com.github.kr328.clash.service.data

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

data class Imported(val uuid: UUID, val name: String, val type: String, val source: String, val interval: Long)

data class Selection(val uuid: UUID, val proxy: String, val selected: String)

private val gson = Gson()
private val prefs get() = Utils.getApp().getSharedPreferences("clash_service", Context.MODE_PRIVATE)

/** One stored row: a profile (imported or pending) or a group selection. */
private data class Record(
    val uuid: String, val name: String = "", val type: String = "", val source: String = "",
    val interval: Long = 0, val proxy: String = "", val selected: String = "",
)

private fun load(key: String): List<Record> =
    gson.fromJson(prefs.getString(key, null) ?: "[]", object : TypeToken<List<Record>>() {}.type)
private fun save(key: String, rows: List<Record>) = prefs.edit().putString(key, gson.toJson(rows)).apply()

/** Profiles whose source has been downloaded; a pending one lives in PendingDao until commit. */
open class ImportedDao(private val key: String = "imported") {
    fun queryByUUID(uuid: UUID): Imported? = queryAll().firstOrNull { it.uuid == uuid }

    fun queryAll(): List<Imported> = load(key).map {
        Imported(UUID.fromString(it.uuid), it.name, it.type, it.source, it.interval)
    }

    fun insertOrUpdate(imported: Imported) {
        val rows = load(key).filter { it.uuid != imported.uuid.toString() } +
            Record(imported.uuid.toString(), imported.name, imported.type, imported.source, imported.interval)
        save(key, rows)
    }

    fun remove(uuid: UUID) = save(key, load(key).filter { it.uuid != uuid.toString() })
}

/** Profiles created or patched but not yet committed. */
class PendingDao : ImportedDao("pending")

class SelectionDao {
    fun querySelections(uuid: UUID): List<Selection> = load("selections")
        .filter { it.uuid == uuid.toString() }
        .map { Selection(uuid, it.proxy, it.selected) }

    fun setSelected(uuid: UUID, proxy: String, selected: String) {
        val rows = load("selections").filter { !(it.uuid == uuid.toString() && it.proxy == proxy) } +
            Record(uuid.toString(), proxy = proxy, selected = selected)
        save("selections", rows)
    }

    fun removeSelections(uuid: UUID, proxies: List<String>) =
        save("selections", load("selections").filter { !(it.uuid == uuid.toString() && it.proxy in proxies) })
}
