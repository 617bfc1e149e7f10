// Stand-in for the VPN core's control interface: answers from the active profile's imported
// configuration (mode, proxy providers); it routes no traffic, so the traffic total stays 0.
package com.github.kr328.clash.core

import android.content.Context
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.ProfileManager

class ClashManager(private val context: Context) {
    private suspend fun config(): String = ProfileManager(context).run { queryActive()?.let { configOf(it.uuid) } } ?: ""

    suspend fun queryTunnelState(): TunnelState {
        val mode = Regex("(?m)^mode:\\s*(\\w+)").find(config())?.groupValues?.get(1)
        return TunnelState(TunnelState.Mode.values().firstOrNull { it.name.equals(mode, true) } ?: TunnelState.Mode.Rule)
    }

    suspend fun queryProviders(): List<Provider> {
        val block = config().substringAfter("\nproxy-providers:\n", "")
        return Regex("(?m)^  ([\\w-]+):").findAll(block.substringBefore("\n\n")).map { Provider(it.groupValues[1]) }.toList()
    }

    fun queryTrafficTotal(): Long = 0

    /** Reloads the active profile into the running core [target]. */
    suspend fun reload(target: ClashManager) {
        target.config()
        Clash.emit(Clash.Event.ProfileLoaded)
    }
}
