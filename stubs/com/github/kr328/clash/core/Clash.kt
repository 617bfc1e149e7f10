// Stand-in for the VPN core's tunnel service, which this app only drives (the core itself is not
// part of this project): it keeps the tunnel's running state per app and tells listeners of changes.
package com.github.kr328.clash.core

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

object Clash {
    enum class Event { ClashStart, ClashStop, ProfileChanged, ProfileLoaded }

    val listeners = CopyOnWriteArrayList<(Event) -> Unit>()

    private fun state(context: Context) = context.getSharedPreferences("core_state", Context.MODE_PRIVATE)

    fun isRunning(context: Context) = state(context).getBoolean("running", false)

    fun start(context: Context) {
        state(context).edit().putBoolean("running", true).apply()
        emit(Event.ClashStart)
    }

    fun stop(context: Context) {
        state(context).edit().putBoolean("running", false).apply()
        emit(Event.ClashStop)
    }

    fun emit(event: Event) = listeners.forEach { it(event) }
}
