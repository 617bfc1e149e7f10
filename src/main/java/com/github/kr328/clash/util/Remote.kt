package com.github.kr328.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.ClashManager
import com.github.kr328.clash.service.ProfileManager

suspend fun <T> Context.withClash(block: suspend ClashManager.() -> T): T = ClashManager(this).block()

suspend fun <T> Context.withProfile(block: suspend ProfileManager.() -> T): T = ProfileManager(this).block()

/** The VPN permission's intent while it is not granted; otherwise starts the core and gives null. */
fun Context.startClashService(): Intent? {
    VpnService.prepare(this)?.let { return it }
    Clash.start(this)
    return null
}

fun Context.stopClashService() = Clash.stop(this)
