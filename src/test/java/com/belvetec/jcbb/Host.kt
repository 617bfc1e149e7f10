package com.belvetec.jcbb

import android.os.Looper
import androidx.startup.InitializationProvider
import backend.PanelServer
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.BASEWebURL
import com.github.kr328.clash.VERSIONURL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part in tests: the backend stand-in on loopback, the startup provider, the main looper. */
object Host {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds; requests answer on OkHttp's threads. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Starts the backend on a free port and points the app's settings at it. */
    fun startServer(): PanelServer = PanelServer(0).apply {
        start()
        VERSIONURL = baseUrl() + "/app/version.json"
        BASEURL = baseUrl() + "/api/v1/"
        BASEWebURL = baseUrl() + "/#/"
    }

    fun startProvider() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.belvetec.jcbb.androidx-startup")
    }
}
