// Stand-in for the VPN core's profile store and import: profiles are kept in the app's preferences;
// patching a Url profile downloads its configuration, keeps it, and makes it the active imported one.
package com.github.kr328.clash.service

import android.content.Context
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.model.Profile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileManager(private val context: Context) {
    private val store = context.getSharedPreferences("core_profiles", Context.MODE_PRIVATE)

    private fun configFile(uuid: UUID) = File(context.filesDir, "profiles/$uuid.yaml")

    private fun save(profiles: List<Profile>) = store.edit().putString("profiles", Gson().toJson(profiles)).commit()

    suspend fun queryAll(): List<Profile> =
        store.getString("profiles", null)?.let { Gson().fromJson(it, object : TypeToken<List<Profile>>() {}.type) } ?: emptyList()

    suspend fun queryActive(): Profile? = queryAll().firstOrNull { it.active }

    suspend fun create(type: Profile.Type, name: String, source: String): UUID {
        val uuid = UUID.randomUUID()
        save(queryAll() + Profile(uuid, name, type, source, 0, active = false, imported = false))
        return uuid
    }

    /** Updates the profile, imports its configuration from source and activates it; throws when the import fails. */
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        // a panel answers the core's client, known by its User-Agent, in the core's YAML
        val config = withContext(Dispatchers.IO) {
            URL(source).openConnection().apply { setRequestProperty("User-Agent", "clash (core stand-in)") }.getInputStream().reader().use { it.readText() }
        }
        configFile(uuid).apply { parentFile?.mkdirs() }.writeText(config)
        save(queryAll().map {
            if (it.uuid == uuid) it.copy(name = name, source = source, interval = interval, active = true, imported = true)
            else it.copy(active = false)
        })
        Clash.emit(Clash.Event.ProfileChanged)
    }

    suspend fun delete(uuid: UUID) {
        configFile(uuid).delete()
        save(queryAll().filter { it.uuid != uuid })
    }

    fun configOf(uuid: UUID): String? = configFile(uuid).takeIf { it.exists() }?.readText()
}
