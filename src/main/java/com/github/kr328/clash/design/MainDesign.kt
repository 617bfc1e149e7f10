package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.belvetec.jcbb.R
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.util.withClash
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainDesign(context: Context) : Design<MainDesign.Request>(context) {
    enum class Request {
        StartClash, StopClash, OpenProxy, OpenProfiles, OpenLogs, OpenSettings, Reload, OpenHelp
    }

    class Binding(val root: View) {
        val drawerLayout: DrawerLayout = root.findViewById(R.id.drawerLayout)
        val navView: NavigationView = root.findViewById(R.id.navView)
        val renewalBtn: Button = root.findViewById(R.id.renewalBtn)
    }

    val binding = Binding(LayoutInflater.from(context).inflate(R.layout.design_main, null))

    override val root: View
        get() = binding.root

    private var running = false

    init {
        root.findViewById<Button>(R.id.main_toggle).setOnClickListener {
            requests.trySend(if (running) Request.StopClash else Request.StartClash)
        }
        mapOf(
            R.id.main_proxy to Request.OpenProxy, R.id.main_profiles to Request.OpenProfiles,
            R.id.main_logs to Request.OpenLogs, R.id.main_settings to Request.OpenSettings,
            R.id.main_help to Request.OpenHelp, R.id.main_reload to Request.Reload
        ).forEach { (id, request) -> root.findViewById<View>(id).setOnClickListener { requests.trySend(request) } }
    }

    private suspend fun text(id: Int, value: String) = withContext(Dispatchers.Main) {
        root.findViewById<TextView>(id).text = value
    }

    suspend fun setClashRunning(running: Boolean) {
        this.running = running
        text(R.id.main_status, if (running) "运行中" else "未运行")
        text(R.id.main_toggle, if (running) "停止" else "启动")
    }

    suspend fun setMode(mode: TunnelState.Mode) = text(R.id.main_mode, "模式: $mode")

    suspend fun setHasProviders(has: Boolean) = text(R.id.main_providers, if (has) "有代理集" else "无代理集")

    suspend fun setProfileName(name: String?) = text(R.id.main_profile, "配置: ${name ?: "未选择"}")

    suspend fun fetchTraffic() {
        val total = context.withClash { queryTrafficTotal() }
        text(R.id.main_traffic, "流量: $total B")
    }
}
