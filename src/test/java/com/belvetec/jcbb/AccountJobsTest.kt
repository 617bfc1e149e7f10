package com.belvetec.jcbb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import backend.PanelServer
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.BASEWebURL
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.VERSIONURL
import com.github.kr328.clash.jcbb_activty.CrispDetailActivity
import com.github.kr328.clash.jcbb_activty.LaunchActivty
import com.github.kr328.clash.jcbb_activty.LoadingDialog
import com.github.kr328.clash.jcbb_activty.LoginActivity
import com.github.kr328.clash.jcbb_activty.RegisteredActivity
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.github.kr328.clash.util.jcbb_util.BaseDialog
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.belvetec.jcbb.viewmodel.UserVModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs of issue 5, run as a user runs them against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val servers = mutableListOf<PanelServer>()
    private val server get() = servers[0]
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
    private val events = mutableListOf<String?>()

    @Subscribe fun onEvent(e: MessageEvent) { events += e.string }

    @Before fun setUp() { servers += Host.startServer(); Host.startProvider() }

    @After fun tearDown() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        servers.forEach { it.stop() }
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** The first started activity of class cls (others started meanwhile are passed over). */
    private fun awaitStart(cls: Class<*>): Intent {
        var found: Intent? = null
        Host.waitFor("${cls.simpleName} started") {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
                ?.also { found = it } != null
        }
        return found!!
    }

    private fun awaitToast(text: String) = Host.waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** The backend's own API, outside the app (to set up other accounts). */
    private fun api(path: String, form: String? = null, auth: String? = null): JsonObject {
        val c = URL(server.baseUrl() + "/api/v1/" + path).openConnection() as HttpURLConnection
        auth?.let { c.setRequestProperty("authorization", it) }
        form?.let { f -> c.doOutput = true; c.outputStream.use { it.write(f.toByteArray()) } }
        return Gson().fromJson(c.inputStream.reader().readText(), JsonObject::class.java)
    }

    private fun signUp(email: String, pw: String = "secret123") =
        api("passport/auth/register", "email=$email&password=$pw")["data"].asJsonObject["auth_data"].asString

    /** Signs in through LoginActivity once its update check has answered; gives MainActivity's intent. */
    private fun signIn(email: String = "me@b.c", pw: String = "secret123"): Pair<LoginActivity, Intent> {
        signUp(email, pw)
        val login = start(LoginActivity::class.java)
        Host.waitFor("update check") { prefs.getString("BASEURLKET", null) != null }
        login.type(R.id.userName_editText, email)
        login.type(R.id.password_editText, pw)
        login.click(R.id.login_btn)
        return login to awaitStart(MainActivity::class.java)
    }

    /** A RequestHelper GET; gives the answer's code and message. */
    private fun get(url: String, beforeAnswer: () -> Unit = {}): Pair<Int, String?> {
        var answer: Pair<Int, String?>? = null
        RequestHelper.instance()!!.get(url, object : RequestCallBack() {
            override fun onSuccess(code: Int, body: String?) { answer = code to body }
            override fun onFailed(code: Int, message: String?) { answer = code to message }
        })
        beforeAnswer()
        Host.waitFor("answer of $url") { answer != null }
        return answer!!
    }

    /** With the stored token and session stale, the next request signs in again and its retry answers with the account. */
    private fun staleSessionSignsInAgain(email: String) {
        prefs.edit().putString("authorization_key", "stale").putString("v2board_session", "stale").commit()
        val from = server.seen.size
        val (code, body) = get(BASEURL + "user/info") {
            // the sign-in answers on the main thread, held here: until then the retry waits
            val end = System.currentTimeMillis() + 10_000
            while ("/api/v1/passport/auth/login 200" !in server.seen.drop(from) && System.currentTimeMillis() < end) Thread.sleep(10)
            Thread.sleep(300)
            assertEquals(listOf("/api/v1/user/info 403", "/api/v1/passport/auth/login 200"), server.seen.drop(from))
        }
        assertEquals(listOf("/api/v1/user/info 403", "/api/v1/passport/auth/login 200", "/api/v1/user/info 200"), server.seen.drop(from))
        assertEquals(200, code)
        assertTrue(body!!.contains("\"email\":\"$email\""))
        assertTrue(prefs.getString("authorization_key", "stale") != "stale")
    }

    @Test fun launchOpensLoginOrMainAfterItsDelay() {
        val first = start(LaunchActivty::class.java)
        assertNull(shadowOf(app).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        prefs.edit().putString("LOGINSUCCESSSTATE", "1").commit()
        start(LaunchActivty::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun loginKeepsTheSessionAndOpensMain() {
        val (login, _) = signIn()
        assertTrue(prefs.getString("authorization_key", "")!!.isNotEmpty())
        assertEquals("me@b.c", prefs.getString("USETNAMN", null))
        assertEquals("secret123", prefs.getString("PASSWWORD", null))
        assertTrue(prefs.getString("USERINFO", "")!!.contains("\"email\":\"me@b.c\""))
        assertEquals("1", prefs.getString("LOGINSUCCESSSTATE", null))
        assertTrue(login.isFinishing)
    }

    @Test fun loginScreenRulesEyeSupportRegisterAndWrongPassword() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.login_btn)
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast())
        login.type(R.id.userName_editText, "me@b.c")
        login.click(R.id.login_btn)
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog })

        val pwd = login.findViewById<EditText>(R.id.password_editText)
        login.click(R.id.show_pwd_btn)
        assertSame(HideReturnsTransformationMethod.getInstance(), pwd.transformationMethod)
        login.click(R.id.show_pwd_btn)
        assertSame(PasswordTransformationMethod.getInstance(), pwd.transformationMethod)

        login.click(R.id.crisp_btn)
        val crisp = Robolectric.buildActivity(CrispDetailActivity::class.java, awaitStart(CrispDetailActivity::class.java)).setup()
        val web = crisp.get().findViewById<WebView>(R.id.crispWebView)
        // the chat opens once its page has loaded; the page and the screen's listener go with the screen
        assertEquals("file:///android_asset/jcbb_crisp.html", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/jcbb_crisp.html")
        assertEquals("javascript:openCrisp()", shadowOf(web).lastLoadedUrl)
        assertTrue(crisp.get().assets.open("jcbb_crisp.html").reader().readText().contains("function openCrisp()"))
        crisp.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled() && !EventBus.getDefault().isRegistered(crisp.get()))

        login.click(R.id.registered_btn)
        awaitStart(RegisteredActivity::class.java)

        signUp("me@b.c")
        login.type(R.id.password_editText, "wrongpass")
        login.click(R.id.login_btn)
        awaitToast("邮箱或密码错误")
        assertNull(prefs.getString("LOGINSUCCESSSTATE", null))
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test fun registrationWithInviteCodeKeepsTheSessionAndOpensMain() {
        val inviter = signUp("inviter@b.c")
        api("user/invite/save", "", inviter)
        val code = api("user/invite/fetch", auth = inviter)["data"].asJsonObject["codes"].asJsonArray[0].asJsonObject["code"].asString

        val reg = start(RegisteredActivity::class.java)
        reg.type(R.id.zcuserName_editText, "new@b.c")
        reg.type(R.id.zcpassword_editText, "secret123")
        reg.type(R.id.invitation_editTtext, code)
        reg.click(R.id.zcresgistred_btn)
        assertEquals("1", awaitStart(MainActivity::class.java).getStringExtra("isLogin"))
        // no token is kept on registering: the subscription fetch was signed in by the session cookie
        assertNull(prefs.getString("authorization_key", null))
        assertTrue(prefs.getString("v2board_session", "")!!.isNotEmpty())
        assertTrue(prefs.getString("USERINFO", "")!!.contains("\"email\":\"new@b.c\""))
        assertEquals("new@b.c", prefs.getString("USETNAMN", null))
        assertEquals("secret123", prefs.getString("PASSWWORD", null))
        assertEquals("1", prefs.getString("LOGINSUCCESSSTATE", null))
        assertEquals(1, api("user/invite/fetch", auth = inviter)["data"].asJsonObject["stat"].asJsonArray[0].asInt)
        staleSessionSignsInAgain("new@b.c")

        reg.click(R.id.zcresgistred_btn)
        assertEquals("一台设备只允许注册一个账号,请勿重复注册账号", ShadowToast.getTextOfLatestToast())
    }

    @Test fun registrationRefusesBlanksAndShowsThePasswordError() {
        val reg = start(RegisteredActivity::class.java)
        reg.click(R.id.zcresgistred_btn)
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast())
        reg.type(R.id.zcuserName_editText, "new@b.c")
        reg.type(R.id.zcpassword_editText, "   ")
        reg.click(R.id.zcresgistred_btn)
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        // 422: the first password error
        reg.type(R.id.zcpassword_editText, "short")
        reg.click(R.id.zcresgistred_btn)
        awaitToast("密码必须大于8个字符")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(prefs.getString("DIDREGISTEREDkEY", null))
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test fun sessionHeaderCookieAndSigningInAgainOn403() {
        signUp("me@b.c")
        prefs.edit().putString("USETNAMN", "me@b.c").putString("PASSWWORD", "secret123").commit()
        UserVModel().loginRequest("me@b.c", "secret123")
        Host.waitFor("signed in") { prefs.getString("authorization_key", "") != "" && prefs.getString("v2board_session", "") != "" }
        val token = prefs.getString("authorization_key", "")
        prefs.edit().remove("authorization_key").commit()
        assertEquals(200, get(BASEURL + "user/info").first)
        prefs.edit().putString("authorization_key", token).putString("v2board_session", "").commit()
        assertEquals(200, get(BASEURL + "user/info").first)

        staleSessionSignsInAgain("me@b.c")

        EventBus.getDefault().register(this)
        assertEquals(403 to "token is error", get(BASEURL + "client/subscribe?token=bad"))
        assertEquals(listOf("AUTOLOGIN"), events)
    }

    @Test fun failedAnswersOpenLoginOrPostNetworkError() {
        EventBus.getDefault().register(this)
        assertEquals(404 to "Not Found", get(BASEURL + "user/nothing"))
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(events.isEmpty())

        assertEquals(404, get(server.baseUrl() + "/pay/none").first)
        assertEquals(listOf("ERRORNETWORK"), events)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test fun logoutFromTheDrawerForgetsTheAccount() {
        val (_, intent) = signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try {
            val manager = ProfileManager(app)
            Host.waitFor("profile imported") { runBlocking { manager.queryActive() } != null }
            val design = main.get().design!!
            design.binding.drawerLayout.openDrawer(GravityCompat.START, false)
            assertTrue(design.binding.navView.menu.performIdentifierAction(R.id.loginOut, 0))
            awaitStart(LoginActivity::class.java)
            assertTrue(runBlocking { manager.queryAll() }.isEmpty())
            assertEquals("", prefs.getString("authorization_key", null))
            listOf("LOGINSUCCESSSTATE", "USETNAMN", "PASSWWORD", "USERINFO").forEach { assertNull(it, prefs.getString(it, null)) }
        } finally {
            main.pause().stop().destroy() // MainActivity leaves EventBus
        }
    }

    /** A backend whose version file has these versionCode and forcedFlag. */
    private fun serverWith(versionCode: Int, forcedFlag: Int): PanelServer {
        val data = Gson().fromJson(File("stubs/backend/panel-data.json").readText(), JsonObject::class.java)
        data["app_version"].asJsonObject.apply { addProperty("versionCode", versionCode); addProperty("forcedFlag", forcedFlag) }
        val file = File.createTempFile("panel-data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        return PanelServer(0, file.path).apply { start(); servers += this; VERSIONURL = baseUrl() + "/app/version.json" }
    }

    private fun updateDialog(after: android.app.Dialog?): BaseDialog {
        Host.waitFor("update dialog") { ShadowDialog.getLatestDialog().let { it is BaseDialog && it !== after } }
        return ShadowDialog.getLatestDialog() as BaseDialog
    }

    @Test fun updateCheckStoresTheAddressAndShowsTheDialog() {
        BASEURL = ""
        BASEWebURL = ""
        start(LoginActivity::class.java)
        val dialog = updateDialog(null)
        assertEquals(server.baseUrl() + "/api/v1/", BASEURL)
        assertEquals(server.baseUrl() + "/#/", BASEWebURL)
        assertEquals(BASEURL, prefs.getString("BASEURLKET", null))
        assertEquals(BASEWebURL, prefs.getString("BASEWEBURLKET", null))
        assertEquals("1. 修复已知问题\n2. 优化连接速度", dialog.findViewById<TextView>(R.id.tv_version_content).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.versionchecklib_version_dialog_cancel).visibility)
        assertTrue(shadowOf(dialog).isCancelable)

        val forced = serverWith(2, 3)
        start(LoginActivity::class.java)
        val forcedDialog = updateDialog(dialog)
        assertEquals(forced.baseUrl() + "/api/v1/", BASEURL)
        assertEquals(View.GONE, forcedDialog.findViewById<View>(R.id.versionchecklib_version_dialog_cancel).visibility)
        assertFalse(shadowOf(forcedDialog).isCancelable)

        val same = serverWith(1, 0)
        start(LoginActivity::class.java)
        Host.waitFor("version file read") { prefs.getString("BASEURLKET", null) == same.baseUrl() + "/api/v1/" }
        assertSame(forcedDialog, ShadowDialog.getLatestDialog())
    }
}
