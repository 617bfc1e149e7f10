/*
 * Drives the app's screens, view helpers and library classes under Robolectric and checks what
 * they show, copy or return. Tests that need the backend call start(), which runs a PanelServer on
 * a free port, points the app's URLs at it and then runs the startup provider; stop() shuts that
 * server down after each test. Panel state is set up in two ways: api() posts forms to the server
 * directly, as another user would, while signIn() goes through the app's own login so that the app
 * keeps the token. Screens load asynchronously, so assertions wait in Host.waitFor, which idles
 * the main looper until a condition holds.
 */
package com.belvetec.jcbb

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.MergedDataBinderMapper
import androidx.recyclerview.widget.RecyclerView
import androidx.room.QueryInterceptorStatementRunnable
import backend.PanelServer
import com.belvetec.jcbb.viewmodel.UserVModel
import com.github.kr328.clash.BASEWebURL
import com.github.kr328.clash.BaseActivity
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.ui.Insets
import com.github.kr328.clash.design.util.ActivityBarBackListener
import com.github.kr328.clash.design.util.InsertsListener
import com.github.kr328.clash.jcbb_activty.AboutMeActivity
import com.github.kr328.clash.jcbb_activty.BaseTabbarActivity
import com.github.kr328.clash.jcbb_activty.InvitationActivty
import com.github.kr328.clash.jcbb_activty.JoinActivty
import com.github.kr328.clash.log.LogcatCache
import com.github.kr328.clash.log.LogcatWriter
import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.github.kr328.clash.util.jcbb_util.MessageTypeUtil
import com.github.kr328.clash.util.jcbb_util.Utils
import com.github.kr328.clash.util.logsDir
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lormetix.lutils.ktx.common.foregroundColorIntSpan
import com.lormetix.lutils.ktx.common.isNotNullOrEmpty
import com.lormetix.lutils.ktx.common.sizeSpan
import com.lormetix.lutils.ktx.common.typeSpan
import com.lormetix.lutils.res.getColor
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date

/** A BaseActivity with nothing of its own, to ask for an activity result as MainActivity does. */
private class ResultProbe : BaseActivity<MainDesign>() {
    /**
     * The body is empty, so the activity only supplies the startActivityForResult path that the
     * result test drives.
     */
    override suspend fun main() {}
}

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that never call start(), so stop() does nothing for them.
     */
    private var server: PanelServer? = null

    @After
    fun stop() { server?.stop() }

    private fun start(): PanelServer = Host.startServer().also { server = it; Host.startProvider() }

    /** A form POST to the panel API outside the app (another user's actions); returns the JSON answer. */
    private fun api(path: String, auth: String?, vararg form: Pair<String, String>): JsonObject {
        // Each pair becomes one form field, in the order given.
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        // The authorization header is sent only when a token is given; a null token makes an
        // anonymous request, as register does.
        val req = Request.Builder().url(server!!.baseUrl() + "/api/v1/" + path).post(body)
            .apply { auth?.let { header("authorization", it) } }.build()
        // A new client makes each call synchronously, and use closes the response; any answer that
        // is not a JSON object throws here.
        return OkHttpClient().newCall(req).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Returns data.auth_data from the register answer, which api() accepts as the authorization
     * header for that user.
     */
    private fun register(email: String, code: String = ""): String =
        api("passport/auth/register", null, "email" to email, "password" to "password8", "invite_code" to code)
            .getAsJsonObject("data")["auth_data"].asString

    /** Signs in through the app's own request, which keeps the token. */
    private fun signIn(email: String) {
        // The account must exist before the app's login can succeed.
        register(email)
        var done = false
        // done turns true only when login is non-null, so a failed login leaves it false and
        // waitFor fails after its 10-second default.
        UserVModel().loginRequest(email, "password8") { login, _ -> done = login != null }
        Host.waitFor("sign-in") { done }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * loading has started.
     */
    private inline fun <reified A : Activity> open(): A = Robolectric.buildActivity(A::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Throws if nothing has been copied yet, because primaryClip is then null.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun invitationCreatesCodeThenShowsStatCopiesAndCommissionRows() {
        start()
        signIn("inviter@example.com")
        var screen = open<InvitationActivty>()
        // The code arrives from the server after the screen opens, so the test waits until the
        // view is filled before reading it.
        Host.waitFor("invite code") { screen.text(R.id.myInvationTextView).isNotEmpty() }
        val code = screen.text(R.id.myInvationTextView)
        // Before anyone joins, the expected values are 0 users, 10%, and ¥0.00 in both money
        // fields.
        assertEquals(listOf("0", "10%", "¥0.00", "¥0.00"), listOf(R.id.invitedUserTextView, R.id.commissionTextView,
            R.id.commissionPriceTextView, R.id.earnPirceText).map { screen.text(it) })
        screen.findViewById<View>(R.id.myInvationCopyBtn).performClick()
        assertEquals(code, clip())
        screen.findViewById<View>(R.id.myInvationURLCopyBtn).performClick()
        assertEquals(BASEWebURL + "register?code=" + code, clip())

        // an invitee signs up with the code, pays a month (15.00) and leaves a quarter (40.00) unpaid
        val invitee = register("invitee@example.com", code)
        // order/save returns the new order's id in data, and markPaid settles only that month
        // order.
        server!!.markPaid(api("user/order/save", invitee, "plan_id" to "1", "period" to "month_price")["data"].asString)
        api("user/order/save", invitee, "plan_id" to "1", "period" to "quarter_price")
        // A fresh activity is opened so that the stats load again after the invitee's orders.
        screen = open<InvitationActivty>()
        val list = screen.findViewById<RecyclerView>(R.id.invitionRecyclerView)
        // Waits for both the count and the row, since the two may arrive from separate requests.
        Host.waitFor("commission rows") { screen.text(R.id.invitedUserTextView) == "1" && list.childCount == 1 }
        // The expected figures are 10% of each order: ¥4.00 from the unpaid 40.00 and ¥1.50 from
        // the paid 15.00, which is also the only row.
        assertEquals(listOf("1", "10%", "¥4.00", "¥1.50", code), listOf(R.id.invitedUserTextView, R.id.commissionTextView,
            R.id.commissionPriceTextView, R.id.earnPirceText, R.id.myInvationTextView).map { screen.text(it) })
        // The token that the app stored at sign-in is read back, so the test can query the details
        // as the inviter.
        val auth = app.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE).getString("authorization_key", null)
        val createdAt = api("user/invite/details", auth).getAsJsonArray("data")[0].asJsonObject["created_at"].asLong
        val row = list.getChildAt(0)
        assertEquals("1.50", row.findViewById<TextView>(R.id.invitaPriceTextView).text.toString())
        // created_at is in seconds, so it is multiplied by 1000 and then formatted in the default
        // time zone, as the row is expected to show it.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(createdAt * 1000)),
            row.findViewById<TextView>(R.id.invitaSettlementTextView).text.toString())
    }

    @Test
    fun invitationSignedOutShowsTheRefusalAndKeepsTheScreen() {
        start()
        val screen = open<InvitationActivty>()
        // With no sign-in, the first request is expected to be refused, and its message appears as
        // a toast.
        Host.waitFor("refusal toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("未登录或登陆已过期", ShadowToast.getTextOfLatestToast())
        assertEquals("", screen.text(R.id.myInvationTextView))
        // The list is expected to have an adapter that holds no rows.
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.invitionRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun aboutShowsVersionJoinBackFinishesTabbarShowsIcon() {
        // No server is started; these screens only need the startup provider.
        Host.startProvider()
        val about = open<AboutMeActivity>()
        assertEquals("版本信息:1.0", about.text(R.id.versionText))
        val join = open<JoinActivty>()
        join.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(join.isFinishing)
        val icon = open<BaseTabbarActivity>().findViewById<ImageView>(R.id.main_iv).drawable
        // createdFromResId checks which resource the icon was loaded from, not how it draws.
        assertEquals(R.drawable.tabbar_home_selector, shadowOf(icon).createdFromResId)
        // the bar's back listener as a caller hangs it on a view
        val bar = about.findViewById<View>(R.id.navationBar_back)
        // The listener is attached here by the test, which then expects a click to finish the
        // activity.
        bar.setOnClickListener(ActivityBarBackListener(about))
        bar.performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun logcatCacheKeepsTheLast128AndCountsChanges() = runBlocking {
        fun msg(i: Int) = LogMessage(LogMessage.Level.Info, "m$i", Date(i.toLong()))
        val cache = LogcatCache()
        // A cache with nothing appended returns null.
        assertNull(cache.snapshot(false))
        (1..130).forEach { cache.append(msg(it)) }
        val first = cache.snapshot(false)!!
        // Of 130 appends only 128 are held, so the first snapshot reports 2 removed and 128
        // appended, with m1 and m2 dropped.
        assertEquals(listOf(128, 2, 128), listOf(first.messages.size, first.removed, first.appended))
        assertEquals(listOf("m3", "m130"), listOf(first.messages.first().message, first.messages.last().message))
        // Nothing changed since the last snapshot, so null is returned.
        assertNull(cache.snapshot(false))
        val kept = cache.snapshot(true)!!
        // With keep=true the held 128 come back again as appended, and 0 as removed.
        assertEquals(listOf(128, 0, 128), listOf(kept.messages.size, kept.removed, kept.appended))
        // keep adds the held messages to the new ones
        val small = LogcatCache()
        (1..3).forEach { small.append(msg(it)) }
        val all = small.snapshot(true)!!
        // Three appends and keep=true report 3 messages but 6 appended.
        assertEquals(listOf(3, 0, 6), listOf(all.messages.size, all.removed, all.appended))
        assertNull(small.snapshot(false))
    }

    @Test
    fun logcatWriterWritesALinePerMessageInTheLogsFolder() {
        // use closes the writer before the file is read back.
        LogcatWriter(app).use {
            it.appendMessage(LogMessage(LogMessage.Level.Info, "hello", Date(1000)))
            it.appendMessage(LogMessage(LogMessage.Level.Error, "bad", Date(2000)))
        }
        // single() requires exactly one file in the logs folder.
        val file = app.logsDir.listFiles()!!.single()
        assertTrue(file.name, file.name.matches(Regex("clash-\\d+\\.log")))
        // Each line is the time in milliseconds, the level name and the text, joined by colons.
        assertEquals(listOf("1000:Info:hello", "2000:Error:bad"), file.readLines())
    }

    @Test
    fun insertsListenerFollowsReadingOrderAndCentresWideLandscape() {
        // The arguments are left, top, right and bottom.
        val system = androidx.core.graphics.Insets.of(250, 20, 10, 40)
        fun apply(rtl: Boolean): Insets? {
            var got: Insets? = null
            val view = object : View(app) {
                // Overriding the direction lets one test run both reading orders without changing
                // the locale.
                override fun getLayoutDirection() = if (rtl) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
            }
            // The callback stores the insets that the listener passes on.
            view.setOnApplyWindowInsetsListener(InsertsListener({ it: Any? -> got = it as Insets }, true))
            view.dispatchApplyWindowInsets(WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), system).build().toWindowInsets())
            return got
        }
        assertEquals(Insets(250, 20, 10, 40), apply(false))
        // In right-to-left the left and right values trade places: 250 moves to the right side and
        // 10 to the left.
        assertEquals(Insets(10, 20, 250, 40), apply(true))
        // 1000 wide, 500 high, 720 at least: half of 280 each side, but never below a side's own inset
        RuntimeEnvironment.setQualifiers("w1000dp-h500dp-land-mdpi")
        // Worked through: (1000 - 720) / 2 = 140; left keeps 250 because 250 > 140, and right
        // rises from 10 to 140.
        assertEquals(Insets(250, 20, 140, 40), apply(false))
        assertEquals(Insets(140, 20, 250, 40), apply(true))
    }

    @Test
    fun activityResultComesBackToTheAskingCoroutine() {
        val probe = Robolectric.buildActivity(ResultProbe::class.java).setup().get()
        var result: ActivityResult? = null
        // The request runs in a coroutine that suspends until the result comes back.
        probe.launch { result = probe.startActivityForResult(StartActivityForResult(), Intent("probe.ASK")) }
        // Idling lets the coroutine start and issue the request before the test looks for it.
        Host.idle()
        val asked = shadowOf(probe).nextStartedActivityForResult
        assertEquals("probe.ASK", asked.intent.action)
        // The result is delivered for the same intent, so the waiting request can match it.
        shadowOf(probe).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("answer", 42))
        Host.waitFor("result") { result != null }
        assertEquals(Activity.RESULT_OK, result!!.resultCode)
        assertEquals(42, result!!.data!!.getIntExtra("answer", 0))
    }

    @Test
    fun dataBinderMappersClaimNoLayoutAndBringTheBaseAdapters() {
        // Each mapper is checked on its own inside a fresh merged mapper.
        listOf(com.lormetix.hutool.DataBinderMapperImpl(), com.lormetix.lutils.DataBinderMapperImpl(),
            com.zero.loadinglibrary.DataBinderMapperImpl()).forEach { mapper ->
            val merged = MergedDataBinderMapper().apply { addMapper(mapper) }
            // Neither the single-view nor the array form binds the app's layout, so both return
            // null.
            assertNull(merged.getDataBinder(null, View(app), R.layout.layout_apps_join))
            assertNull(merged.getDataBinder(null, arrayOf(View(app)), R.layout.layout_apps_join))
            // An unknown layout tag maps to 0.
            assertEquals(0, merged.getLayoutId("layout/layout_apps_join_0"))
            assertEquals(listOf(androidx.databinding.library.baseAdapters.DataBinderMapperImpl::class.java),
                mapper.collectDependencies().map { it.javaClass })
            // BR id 0 is expected to be named "_all".
            assertEquals("_all", merged.convertBrIdToString(0))
        }
    }

    @Test
    fun messageTypesAreNumberedFromOne() {
        // Each MessageTypeUtil value, in order, is expected to map to the MessageType at the same
        // position.
        assertEquals(MessageType.values().toList(), MessageTypeUtil.values().map { MessageEvent(it).type })
        assertEquals(MessageType.EVENTBUS_UPDATEVIEWSEND, MessageEvent(3).type)
        // Only 1 to 3 have names; 0 and 4, outside that range, give the string "null".
        assertEquals(listOf("ShowToast", "ShowLog", "NoShowToast", "null", "null"),
            listOf(1, 2, 3, 0, 4).map { MessageTypeUtil.stringValueOf(it) })
    }

    @Test
    fun trustManagerRefusesAChainThePlatformDoesNotTrust() {
        // The certificate is embedded as Base64 DER text and parsed here without touching the
        // network.
        val der = Base64.getDecoder().decode(UNTRUSTED)
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        // The test expects checkServerTrusted to throw for this chain despite the class's name.
        assertThrows(CertificateException::class.java) { Utils.TrustAllManager().checkServerTrusted(arrayOf(cert), "ECDHE_ECDSA") }
    }

    @Test
    fun queryRunnableHandsSqlAndArgsToTheCallback() {
        // The statement class and its callback interface are reached by reflection, so the test
        // looks them up by name.
        val statement = Class.forName("androidx.room.QueryInterceptorStatement")
        val callbackType = Class.forName("androidx.room.QueryInterceptorStatement\$QueryCallback")
        var seen: List<Any?>? = null
        val callback = java.lang.reflect.Proxy.newProxyInstance(callbackType.classLoader, arrayOf(callbackType)) { _, _, args ->
            seen = args.toList(); null
        }
        // The only constructor takes the SQL text and the callback.
        val target = statement.declaredConstructors.single().apply { isAccessible = true }.newInstance("SELECT ?", callback)
        @Suppress("UNCHECKED_CAST")
        (statement.getDeclaredField("mBindArgsCache").apply { isAccessible = true }.get(target) as MutableList<Any?>).add(7)
        // With index 0, the runnable is expected to give the callback the SQL and the list of
        // bound arguments.
        QueryInterceptorStatementRunnable(target, 0).run()
        assertEquals(listOf("SELECT ?", listOf(7)), seen)
        // With index 1 and a RequestCallBack, run is expected to return without throwing.
        QueryInterceptorStatementRunnable(RequestCallBack(), 1).run()
        // A null target with index 1 is expected to throw NullPointerException.
        assertThrows(NullPointerException::class.java) { QueryInterceptorStatementRunnable(null, 1).run() }
    }

    @Test
    fun colourSpanAndEmptinessHelpers() {
        Host.startProvider()
        // Reading a colour resource needs the app context that the startup provider sets up.
        assertEquals(0xFFD32F2F.toInt(), getColor(R.color.colorPrimary_red))
        val view = TextView(app)
        // typeSpan sets the text and, for the range 7..12, adds one bold span from 7 to 12, which
        // covers "15.00".
        view.typeSpan("price: 15.00", 7.."price: 15.00".length, Typeface.BOLD)
        view.foregroundColorIntSpan(3..11, 0xFF00FF00.toInt())
        // The empty range 0..-1 adds no size span, as the later assertion shows.
        view.sizeSpan(0..-1, 16f)
        val text = view.text as Spanned
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(listOf(7, 12, Typeface.BOLD), listOf(text.getSpanStart(bold), text.getSpanEnd(bold), bold.style))
        val colour = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(listOf(3, 11), listOf(text.getSpanStart(colour), text.getSpanEnd(colour)))
        assertEquals(0, text.getSpans(0, text.length, AbsoluteSizeSpan::class.java).size)
        // Only null and "" count as empty; a lone space counts as not empty.
        assertEquals(listOf(false, false, true), listOf(null, "", " ").map { it.isNotNullOrEmpty() })
    }

    /**
     * Holds the encoded certificate used by the trust test.
     */
    private companion object {
        const val UNTRUSTED = "MIIBiTCCAS+gAwIBAgIULbS+F2M/rUKJjyVvkou5Vpq5TiIwCgYIKoZIzj0EAwIwGTEXMBUGA1UEAwwOdW50cnVzdGVkLnRlc3Qw" +
            "IBcNMjYxMjE2MTU0NTA5WhgPMjEyNjExMjIxNTQ1MDlaMBkxFzAVBgNVBAMMDnVudHJ1c3RlZC50ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD" +
            "QgAERB/5xJvGbDoL0I+A5SWQysgwl6IrnNko6TgV/mCcmxJT2RRdbMcXR2XdgTwslwD9ezVGAIcL1bqvV5nou94tEKNTMFEwHQYDVR0OBBYEFCl3" +
            "QtIuDY0RxJWFn2JrwFnlEJLeMB8GA1UdIwQYMBaAFCl3QtIuDY0RxJWFn2JrwFnlEJLeMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAw" +
            "RQIgD7M0GHNbl11r12WCfKE+4d+ankZg84WizHTxKuvXuYgCIQC+lTpRKD4zew5AVeZyb6IDTd+hm/fLZt5F4MyhMUHqFg=="
    }
}
