// Replacement for the proxy service's remote managers (not served by any registry): profiles are
// kept for real (create, patch, commit downloads the source, activate) and the core's groups,
// selections and overrides are read and changed through Clash.
package com.github.kr328.clash.service.remote

import android.os.RemoteException
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.data.Imported
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.data.PendingDao
import com.github.kr328.clash.service.data.SelectionDao
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.getImportedDir
import com.github.kr328.clash.service.util.getProcessingDir
import com.github.kr328.clash.service.util.sendProfileChanged
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

interface IClashManager {
    fun queryProxyGroup(name: String, sort: ProxySort): ProxyGroup
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, override: ConfigurationOverride)
    fun patchSelector(group: String, name: String): Boolean
}

interface IProfileManager {
    suspend fun queryAll(): List<Profile>
    suspend fun queryActive(): Profile?
    suspend fun queryByUUID(uuid: UUID): Profile?
    suspend fun create(type: Profile.Type, name: String, source: String): UUID
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun commit(uuid: UUID, callback: ((Int) -> Unit)?)
    suspend fun setActive(profile: Profile)
}

object ClashManager : IClashManager {
    override fun queryProxyGroup(name: String, sort: ProxySort) = Clash.queryGroup(name)
    override fun queryOverride(slot: Clash.OverrideSlot) = Clash.queryOverride(slot)
    override fun patchOverride(slot: Clash.OverrideSlot, override: ConfigurationOverride) =
        Clash.patchOverride(slot, override)

    /** A successful selection is saved for the active profile, so the next load restores it. */
    override fun patchSelector(group: String, name: String): Boolean {
        if (!Clash.patchSelector(group, name)) return false
        ServiceStore(Utils.getApp()).activeProfile?.let { SelectionDao().setSelected(it, group, name) }
        return true
    }
}

object ProfileManager : IProfileManager {
    private val context get() = Utils.getApp()
    private val imported = ImportedDao()
    private val pending = PendingDao()

    private fun toProfile(row: Imported, isImported: Boolean) = Profile(
        row.uuid, row.name, Profile.Type.valueOf(row.type), row.source, row.interval,
        ServiceStore(context).activeProfile == row.uuid, isImported
    )

    /** A pending change wins over the imported state of the same profile. */
    override suspend fun queryAll(): List<Profile> {
        val pendingRows = pending.queryAll()
        return pendingRows.map { row -> toProfile(row, imported.queryByUUID(row.uuid) != null) } +
            imported.queryAll().filter { row -> pendingRows.none { it.uuid == row.uuid } }.map { toProfile(it, true) }
    }

    override suspend fun queryActive() = queryAll().firstOrNull { it.active }

    override suspend fun queryByUUID(uuid: UUID) = queryAll().firstOrNull { it.uuid == uuid }

    override suspend fun create(type: Profile.Type, name: String, source: String): UUID {
        val uuid = UUID.randomUUID()
        pending.insertOrUpdate(Imported(uuid, name, type.name, source, 0))
        return uuid
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        val type = queryByUUID(uuid)?.type ?: throw RemoteException("No such profile")
        pending.insertOrUpdate(Imported(uuid, name, type.name, source, interval))
    }

    /**
     * Downloads the source into the processing folder, checks that it lists proxies, then moves it
     * to the imported folder. A profile without proxies fails with "Empty Profile".
     */
    override suspend fun commit(uuid: UUID, callback: ((Int) -> Unit)?) {
        val row = pending.queryByUUID(uuid) ?: imported.queryByUUID(uuid) ?: throw RemoteException("No such profile")
        val processing = context.getProcessingDir().apply { deleteRecursively(); mkdirs() }
        val file = processing.resolve("config.yaml")
        URL(row.source).openStream().use { input ->
            val copied = file.outputStream().use { output -> input.copyTo(output) }
            callback?.invoke(copied.toInt())
        }
        val root = file.inputStream().use { Yaml(SafeConstructor(LoaderOptions())).load<Any?>(it) } as? Map<*, *>
        if ((root?.get("proxies") as? List<*>).isNullOrEmpty()) throw RemoteException("Empty Profile")
        // A rename, so the core never reads a half-written profile.
        val target = context.getImportedDir().resolve(uuid.toString()).apply { mkdirs() }
        Files.move(file.toPath(), target.resolve("config.yaml").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        imported.insertOrUpdate(row)
        pending.remove(uuid)
        context.sendProfileChanged(uuid)
    }

    /** Only an imported profile can be active. */
    override suspend fun setActive(profile: Profile) {
        if (imported.queryByUUID(profile.uuid) == null) throw RemoteException("Profile not imported")
        ServiceStore(context).activeProfile = profile.uuid
    }
}
