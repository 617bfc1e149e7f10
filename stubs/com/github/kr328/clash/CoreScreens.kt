// Stand-ins for the VPN core's own screens, which this app only opens (proxies, profiles, logs,
// settings, help and the configuration import screen): each shows which screen it is.
package com.github.kr328.clash

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.widget.TextView
import com.belvetec.jcbb.R

open class CoreScreen(private val screenTitle: String) : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_core_screen)
        title = screenTitle
        findViewById<TextView>(R.id.core_screen_text).text = screenTitle
    }
}

class ProxyActivity : CoreScreen("代理")
class ProfilesActivity : CoreScreen("配置")
class LogsActivity : CoreScreen("日志")
class LogcatActivity : CoreScreen("实时日志")
class SettingsActivity : CoreScreen("设置")
class HelpActivity : CoreScreen("帮助")
class RequestConfigureStoreActivity : CoreScreen("导入配置")

/** The core's log capture service: running while it is started. */
class LogcatService : Service() {
    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        var running = false
    }
}
