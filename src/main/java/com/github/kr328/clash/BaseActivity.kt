package com.github.kr328.clash

import android.content.Context
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import unnamed.UserInfoEntity
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.design.Design
import com.github.kr328.clash.util.ActivityResultLifecycle
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** An activity whose work runs in main() as a coroutine, showing a Design and hearing the core's events. */
abstract class BaseActivity<D : Design<*>> : AppCompatActivity(), CoroutineScope by MainScope() {
    enum class Event {
        ServiceRecreated, ClashStart, ClashStop, LoadComplete, ProfileChanged, ProfileLoaded
    }

    var design: D? = null

    lateinit var builder: DownloadBuilder

    val events = Channel<Event>(Channel.UNLIMITED)

    val clashRunning: Boolean
        get() = Clash.isRunning(this)

    private val nextRequestKey = AtomicInteger(0)

    private val coreListener: (Clash.Event) -> Unit = { events.trySend(Event.valueOf(it.name)) }

    abstract suspend fun main()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Clash.listeners.add(coreListener)
        launch { main() }
    }

    override fun onDestroy() {
        Clash.listeners.remove(coreListener)
        cancel()
        super.onDestroy()
    }

    fun setContentDesign(design: D) {
        this.design = design
        setContentView(design.root)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <I, O> startActivityForResult(contract: ActivityResultContract<I, O>, input: I): O =
        ActivityResultLifecycle().use { lifecycle, start ->
            OnActivityResultHelper(this, "request-${nextRequestKey.getAndIncrement()}",
                contract as ActivityResultContract<Any?, Any?>, input)(lifecycle, start) as O
        }

    @Suppress("UNCHECKED_CAST")
    fun checkUpdate() {
        RequestHelper.instance()?.get(VERSIONURL, CheckUpdateCallback(this as BaseActivity<Design<*>>))
    }

    private val preferences
        get() = getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)

    fun saveValue(key: String, value: String) = preferences.edit().putString(key, value).apply()

    /** Forgets the signed-in account: its state, credentials, session and subscription. */
    fun cleanSharePrenceDataSoure() = preferences.edit().apply {
        listOf("LOGINSUCCESSSTATE", "USETNAMN", "PASSWWORD", "USERINFO", "v2board_session", "USERNUBSECLINK",
            "USERCLASHME", "USERCLASH", "USERSURAGE", "USERV2RAY", "USESUBINFOGET").forEach { remove(it) }
    }.apply()

    fun bytesToGb(bytes: Long): Double = Math.round(bytes / 1073741824.0 * 100) / 100.0

    /** The plan's name from the stored subscription when it is the user's plan, else 无订阅. */
    fun getSubLevel(planId: Int): String {
        val info = preferences.getString("USERINFO", null)?.let { Gson().fromJson(it, UserInfoEntity::class.java) }
        return info?.data?.plan?.takeIf { planId != 0 && it.id == planId }?.name ?: "无订阅"
    }
}
