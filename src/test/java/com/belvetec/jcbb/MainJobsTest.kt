/*
 * Drives the app's main screen under Robolectric against a local panel server. Each test creates
 * an account with raw HTTP calls, signs in through LoginActivity, then launches the MainActivity
 * intent that the login screen queued. The checks cover the drawer header and menu, the
 * subscription import, starting and stopping the core, the update dialog with its download
 * service, and header refreshes driven by EventBus events. Network work runs off the main thread,
 * so results are awaited by polling through Host.waitFor and Host.idle. Every launched controller
 * is kept in screens, so that tearDown destroys it before the server stops.
 */
package com.belvetec.jcbb

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.GravityCompat
import backend.PanelServer
import com.github.kr328.clash.*
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.jcbb_activty.*
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Base64
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import unnamed.UserInfoEntity

/** The main screen's jobs, signed in through the app against the backend stand-in and the core stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    /**
     * Reassigned when a test restarts the backend with other data, so tearDown stops whichever
     * server is current.
     */
    private lateinit var server: PanelServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The app keeps its sign-in and subscription data in this preferences file, and the tests read
     * and edit it directly.
     */
    private val prefs get() = app.getSharedPreferences("com.sharePreference.android", 0)
    /**
     * Shared by register and signIn: the login form is filled with this value, so any account
     * registered here can sign in.
     */
    private val password = "password123"

    /**
     * Filled by launch and emptied by tearDown. A test that restarts the server destroys and
     * clears the list itself, so that nothing is destroyed twice.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /**
     * The server is started before the provider, and the server returned here is the one tearDown
     * stops.
     */
    @Before fun setUp() { server = Host.startServer(); Host.startProvider() }

    /** Destroys the screens, so that no listener of the core or of EventBus outlives its test. */
    @After fun tearDown() { try { screens.forEach { it.destroy() } } finally { server.stop() } }

    /**
     * The controller joins screens before setup runs create, start and resume, so a screen whose
     * setup throws is still destroyed in tearDown.
     */
    private fun <A : Activity> launch(cls: Class<A>, intent: Intent? = null) =
        Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

    /** A plain call to the panel API (the test's own setup, as another client would make it). */
    private fun api(path: String, form: String, auth: String? = null): JsonObject {
        // Built from the BASEURL global at call time, so once a test points BASEURL at a new
        // server, these calls follow it.
        val c = URL(BASEURL + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        auth?.let { c.setRequestProperty("authorization", it) }
        c.outputStream.use { it.write(form.toByteArray()) }
        // Reading the body of a non-2xx answer makes HttpURLConnection throw, which fails the test
        // at this call.
        return Gson().fromJson(c.inputStream.reader().readText(), JsonObject::class.java)
    }

    /**
     * Later calls pass the returned auth_data string as their authorization header.
     */
    private fun register(email: String) = api("passport/auth/register", "email=$email&password=$password")
        .getAsJsonObject("data").get("auth_data").asString

    /**
     * Orders plan 1 for a month, takes the order's trade number from data and has the server mark
     * that order paid. A false from markPaid fails the test.
     */
    private fun buyMonth(auth: String) =
        assertTrue(server.markPaid(api("user/order/save", "plan_id=1&period=month_price", auth).get("data").asString))

    /** Signs in on the login screen and opens the main screen it starts; waits for the drawer header. */
    private fun signIn(email: String, beforeMain: () -> Unit = {}): MainActivity {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.userName_editText).setText(email)
        login.findViewById<EditText>(R.id.password_editText).setText(password)
        login.findViewById<View>(R.id.login_btn).performClick()
        val shadow = shadowOf(app)
        // peek leaves the intent in the queue, so the launch below can still take it. The wait
        // ends once the login screen has asked to start MainActivity.
        Host.waitFor("main screen") { shadow.peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // Runs after sign-in has stored its data but before the main screen exists, so a test can
        // change the preferences the main screen starts from.
        beforeMain()
        val main = launch(MainActivity::class.java, shadow.nextStartedActivity)
        // The level text is filled only once the user info has arrived, so a non-empty value marks
        // the header as loaded.
        Host.waitFor("drawer header") { main.design?.binding?.navView?.getHeaderView(0)?.findViewById<TextView>(R.id.userLevelTextView)?.text?.isNotEmpty() == true }
        return main
    }

    private fun header(main: MainActivity, id: Int): TextView = main.design!!.binding.navView.getHeaderView(0).findViewById(id)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Idles after the click, so any work the click posts has run before the caller checks the
     * result.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); Host.idle() }

    /**
     * Consumes one entry of the application's started-activity queue and returns null once the
     * queue is empty.
     */
    private fun opened(): String? = shadowOf(app).nextStartedActivity?.component?.className

    /** Drains the started-activity queue until a given screen (dialogs and setup open others). */
    private fun openedScreen(cls: Class<*>): Boolean {
        // Entries before the match are discarded, and the result is false when the queue runs out
        // without a match.
        while (true) { val next = opened() ?: return false; if (next == cls.name) return true }
    }

    /**
     * Searches the whole window for the Material snackbar's text view and returns null when no
     * snackbar is shown.
     */
    private fun snackbar(a: Activity): String? = find(a.window.decorView) {
        it.id == com.google.android.material.R.id.snackbar_text
    }?.let { (it as TextView).text.toString() }

    /**
     * Searches depth-first, parent before children, and returns the first match in that order, or
     * null if there is none.
     */
    private fun find(v: View, cond: (View) -> Boolean): View? {
        if (cond(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cond)?.let { return it }
        return null
    }

    /**
     * runBlocking makes the test thread wait for the profile query, so the result reflects every
     * import finished so far.
     */
    private fun profiles() = runBlocking { ProfileManager(app).queryAll() }

    @Test
    fun drawerShowsMemberAndMenuOpensScreens() {
        // Because this account is registered and then paid for a month, it shows as a member with
        // the plan's traffic.
        val auth = register("member@example.com")
        buyMonth(auth)
        val main = signIn("member@example.com")
        assertEquals("member@example.com", header(main, R.id.userEmailTextView).text)
        assertEquals("会员", header(main, R.id.userLevelTextView).text)
        assertTrue(main.design!!.binding.navView.menu.findItem(R.id.promotion).isVisible)
        assertEquals("总: 100.0GB", header(main, R.id.trafficValueTextView).text)
        // The expiry is rebuilt from user/info in the default time zone. expired_at is given in
        // seconds, hence the × 1000.
        val end = Calendar.getInstance().apply {
            timeInMillis = api("user/info", "", auth).getAsJsonObject("data").get("expired_at").asLong * 1000
        }
        // Calendar.MONTH counts from 0, so 1 is added and month 2 is shown as 3. Neither the day
        // nor the month is zero-padded.
        assertEquals("到期日: ${end.get(Calendar.YEAR)}-${end.get(Calendar.MONTH) + 1}-${end.get(Calendar.DAY_OF_MONTH)}",
            header(main, R.id.resetValueTextView).text)
        assertEquals("标准月付", header(main, R.id.planTextView).text)
        // A fresh plan with no traffic used leaves the bar at 0.
        assertEquals(0, main.design!!.binding.navView.getHeaderView(0).findViewById<ProgressBar>(R.id.trafficProgressBar).progress)

        val drawer = main.design!!.binding.drawerLayout
        val menu = main.design!!.binding.navView.menu
        for ((item, screen) in listOf(R.id.donate to InvitationActivty::class.java, R.id.aboutItem to AboutMeActivity::class.java,
            R.id.sub_setting to OrderListActivity::class.java, R.id.shop_config to NewShopListActivity::class.java)) {
            // The drawer is reopened without animation before each item, so every item is
            // triggered from the same open state.
            drawer.openDrawer(GravityCompat.START, false)
            assertTrue(menu.performIdentifierAction(item, 0))
            Host.idle()
            // openedScreen skips screens queued by other work, so the item's own screen only has
            // to appear somewhere in the queue.
            assertTrue("$item opens ${screen.simpleName}", openedScreen(screen))
        }
        click(main, R.id.renewalBtn)
        assertTrue(openedScreen(OrderListActivity::class.java))
    }

    @Test
    fun setupImportsTheSubscriptionAndTheCoreStartsAndStops() {
        buyMonth(register("guest@example.com"))
        val main = signIn("guest@example.com")
        // The import runs in the background after the main screen starts, and exactly one imported
        // profile is expected.
        Host.waitFor("profile imported") { profiles().singleOrNull()?.imported == true }
        val profile = profiles().single()
        // the panel answers the core's client in the core's YAML, with the data file's servers
        assertTrue(ProfileManager(app).configOf(profile.uuid)!!.let { it.startsWith("mixed-port:") && it.contains("mode: rule") && it.contains("香港 01") })
        // USERINFO holds the user-info JSON stored at sign-in. Its subscribe_url must be the link
        // the profile was imported from.
        val info = Gson().fromJson(prefs.getString("USERINFO", ""), UserInfoEntity::class.java).data
        assertEquals(info.subscribe_url, profile.source)
        assertEquals("JCBB", profile.name)
        assertTrue(profile.active)
        // Setup also started this screen; any earlier queue entries are passed over.
        assertTrue(openedScreen(RequestConfigureStoreActivity::class.java))
        Host.waitFor("profile name") { text(main, R.id.main_profile) == "配置: JCBB" }

        // the VPN permission is asked; refused, the core stays off; granted, it runs
        val consent = Intent("vpn.consent")
        // With a prepare result set, the VPN service reports that consent is needed, so the toggle
        // must ask for consent with this intent.
        ShadowVpnService.setPrepareResult(consent)
        // The refusal comes first and the core is checked to be off. Then the same toggle is tried
        // again and consent is granted.
        for (granted in listOf(false, true)) {
            click(main, R.id.main_toggle)
            Host.waitFor("VPN permission asked") { shadowOf(main).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(consent.action, asked.action)
            // Clearing the prepare result before the OK is delivered makes consent count as given
            // when the app checks again. The refused round keeps the result set.
            if (granted) ShadowVpnService.setPrepareResult(null)
            shadowOf(main).receiveResult(asked, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            Host.idle()
            assertEquals(granted, Clash.isRunning(main))
        }
        Host.waitFor("running") { text(main, R.id.main_status) == "运行中" }
        assertEquals("模式: Rule", text(main, R.id.main_mode))
        assertEquals("无代理集", text(main, R.id.main_providers))
        assertEquals("配置: JCBB", text(main, R.id.main_profile))

        // the traffic is fetched each second while running, not when stopped
        main.findViewById<TextView>(R.id.main_traffic).text = ""
        // Blanking the text first means only a fresh update can satisfy the wait. 1100 ms is just
        // past one one-second tick.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        Host.waitFor("traffic") { text(main, R.id.main_traffic) == "流量: 0 B" }

        click(main, R.id.main_reload)
        Host.waitFor("reloaded") { snackbar(main) == app.getString(R.string.profile_loaded) }

        click(main, R.id.main_toggle)
        Host.waitFor("stopped") { text(main, R.id.main_status) == "未运行" }
        assertFalse(Clash.isRunning(main))
        // After stopping, two ticks' worth of time passes and the blanked text must stay empty,
        // which shows that polling has ended.
        main.findViewById<TextView>(R.id.main_traffic).text = ""
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        assertEquals("", text(main, R.id.main_traffic))
    }

    @Test
    fun withoutAnImportedProfileStartAsksForOneAndTheButtonsOpenCoreScreens() {
        // With no purchase, this guest's profile has nothing to run.
        register("guest@example.com")
        // no user info is stored yet, so the profile has no link: the import fails
        val main = signIn("guest@example.com") { prefs.edit().remove("USERINFO").apply() }
        Host.waitFor("import refused") { ShadowToast.getTextOfLatestToast()?.startsWith("订阅链接已失效") == true }
        // A profile entry still exists; it is just not imported.
        assertFalse(profiles().single().imported)

        click(main, R.id.main_toggle)
        Host.waitFor("no profile") { snackbar(main) == app.getString(R.string.no_profile_selected) }
        assertFalse(Clash.isRunning(main))
        // Empties the started-activity queue, so the next entry can only come from the snackbar
        // action.
        while (opened() != null) { }
        val action = find(main.window.decorView) { it.id == com.google.android.material.R.id.snackbar_action } as TextView
        assertEquals(app.getString(R.string.profiles), action.text.toString())
        action.performClick()
        assertEquals(ProfilesActivity::class.java.name, opened())

        // While a LogcatService is alive, the logs button opens LogcatActivity. Once the service
        // is destroyed below, the same button opens LogsActivity.
        val logcat = Robolectric.buildService(LogcatService::class.java).create()
        for ((button, screen) in listOf(R.id.main_proxy to ProxyActivity::class.java, R.id.main_profiles to ProfilesActivity::class.java,
            R.id.main_logs to LogcatActivity::class.java, R.id.main_settings to SettingsActivity::class.java,
            R.id.main_help to HelpActivity::class.java)) {
            click(main, button)
            assertEquals(screen.name, opened())
        }
        logcat.destroy()
        click(main, R.id.main_logs)
        assertEquals(LogsActivity::class.java.name, opened())
    }

    @Test
    fun updateDialogDownloadsThePackage() {
        register("guest@example.com")
        val main = signIn("guest@example.com")
        // The server's version data names a newer build, so the dialog appears on its own after
        // sign-in.
        Host.waitFor("update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        assertEquals("最新版本:1.1.0\n更新日志:\n1. 修复已知问题\n2. 优化连接速度", dialogText(dialog, R.id.dialog_alert_content))
        // Confirming keeps the dialog open and turns it into a progress message instead of closing
        // it.
        dialog.findViewById<View>(R.id.dialog_alert_confirm).performClick()
        Host.idle()
        assertTrue(dialog.isShowing)
        assertEquals("正在下载更新包", dialogText(dialog, R.id.dialog_alert_content))

        // Robolectric only queues the service start, so the test builds the service from that
        // exact intent and runs its command.
        val started = shadowOf(app).nextStartedService
        assertEquals(UpdateService::class.java.name, started.component!!.className)
        assertEquals(server.baseUrl() + "/download/app.apk", started.getStringExtra("updateurl"))
        val service = Robolectric.buildService(UpdateService::class.java, started).create().startCommand(0, 1).get()
        // The service stops itself once the download has finished.
        Host.waitFor("downloaded") { shadowOf(service).isStoppedBySelf }
        assertTrue(File(main.filesDir, "update.apk").readText().startsWith("placeholder package"))
        // Skips other queued screens up to the first view intent. It throws NoSuchElementException
        // if the installer was never started.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.belvetec.jcbb.fileprovider/update/update.apk", install.data.toString())
        // Exactly these two flags are expected: read access to the content URI, and a new task,
        // because the start comes from a service.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, install.flags)

        // an address that does not answer: the service stops, with no uncaught exception and no installer
        val uncaught = mutableListOf<Throwable>()
        // The default handler is swapped, so an exception on the download thread is recorded
        // rather than lost. The original handler is restored afterwards.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        // Binding port 0 takes a free port, and closing the socket at once leaves a port where
        // connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val failing = Intent(app, UpdateService::class.java).putExtra("updateurl", "http://127.0.0.1:$closedPort/app.apk")
        val failed = Robolectric.buildService(UpdateService::class.java, failing).create().startCommand(0, 2).get()
        Host.waitFor("stopped") { shadowOf(failed).isStoppedBySelf }
        // Waits up to five seconds for each download thread, so any exception it throws reaches
        // the collecting handler before that handler is replaced.
        Thread.getAllStackTraces().keys.filter { it.name == "update-download" }.forEach { it.join(5000) }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), uncaught)
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun updateDialogCancelsAndStaysAwayWhenCurrent() {
        register("guest@example.com")
        signIn("guest@example.com")
        Host.waitFor("update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        // Cancelling closes the dialog without starting the download service.
        dialog.findViewById<View>(R.id.dialog_alert_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(app).nextStartedService)

        // a backend whose app version is this one's: no update dialog
        screens.onEach { it.destroy() }.clear()
        // The screens were destroyed and removed just above, so tearDown does not destroy them
        // again. The new server assigned below is the one tearDown stops.
        server.stop()
        val data = File.createTempFile("panel-data", ".json").apply {
            // Only versionCode changes, from 2 to 1, so the backend now reports the installed
            // version.
            writeText(File("stubs/backend/panel-data.json").readText().replace("\"versionCode\": 2", "\"versionCode\": 1"))
            deleteOnExit()
        }
        server = PanelServer(0, data.path).apply { start() }
        // Both globals are repointed, so the app and api() reach the new server on its free port.
        VERSIONURL = server.baseUrl() + "/app/version.json"
        BASEURL = server.baseUrl() + "/api/v1/"
        // Clears the dialogs recorded so far, so the earlier update dialog cannot be found again.
        ShadowDialog.reset()
        // The new server starts from the data file, so the account has to be registered again.
        register("guest@example.com")
        val main = signIn("guest@example.com")
        // The import and the header are waited for first. After that, the update dialog must stay
        // absent for a further second of idling.
        Host.waitFor("profile imported") { profiles().any { it.imported } }
        Host.waitFor("header") { header(main, R.id.trafficValueTextView).text.isNotEmpty() }
        val until = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < until) { Host.idle(); assertNull(updateDialog()); Thread.sleep(20) }
    }

    private fun dialogText(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()
    /**
     * Returns the last recorded dialog that is still showing and carries the update title, or null
     * if there is none.
     */
    private fun updateDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(R.id.dialog_alert_title)?.text == "更新提醒"
    }

    @Test
    fun eventsRefreshTheHeaderKeepTheSubscriptionAndSignInAgain() {
        val auth = register("guest@example.com")
        val main = signIn("guest@example.com")
        // Without a purchase, the account shows as a guest, with the promotion item hidden and no
        // plan or traffic.
        assertEquals("游客", header(main, R.id.userLevelTextView).text)
        assertFalse(main.design!!.binding.navView.menu.findItem(R.id.promotion).isVisible)
        assertEquals("无订阅", header(main, R.id.planTextView).text)
        assertEquals("总: 0.0GB", header(main, R.id.trafficValueTextView).text)

        // after a purchase, the pay page's return to the order list: the header follows the new plan
        buyMonth(auth)
        // The purchase above was made outside the app, so only the refresh triggered here can
        // bring it into the header.
        val pay = launch(AlipayDetailActivity::class.java)
        // Sending the pay page to the order route is what triggers the header refresh waited for
        // below.
        pay.webClient.shouldOverrideUrlLoading(pay.findViewById(R.id.payWebView), server.baseUrl() + "/#/order")
        Host.waitFor("member header") { header(main, R.id.userLevelTextView).text == "会员" }
        assertEquals("总: 100.0GB", header(main, R.id.trafficValueTextView).text)
        assertEquals("标准月付", header(main, R.id.planTextView).text)
        assertTrue(main.design!!.binding.navView.menu.findItem(R.id.promotion).isVisible)

        // These configurations are written after the refresh and are waited for together.
        val keys = listOf("USERCLASHME", "USERCLASH", "USERSURAGE", "USERV2RAY")
        Host.waitFor("configurations") { keys.all { prefs.contains(it) } }
        val token = Gson().fromJson(prefs.getString("USERINFO", ""), UserInfoEntity::class.java).data.token
        // The subscription link is built from the stored user's token.
        assertEquals("https://www.vpn-service.example/link/$token", prefs.getString("USERNUBSECLINK", ""))
        assertTrue(prefs.getBoolean("USESUBINFOGET", false))
        assertTrue(prefs.getString("USERCLASHME", "")!!.contains("tcp-concurrent: true"))
        assertTrue(prefs.getString("USERCLASH", "")!!.let { it.contains("香港 01") && !it.contains("tcp-concurrent") })
        assertTrue(prefs.getString("USERSURAGE", "")!!.startsWith("[General]"))
        // This configuration is stored Base64-encoded; once decoded, it starts with a share link.
        assertTrue(String(Base64.getDecoder().decode(prefs.getString("USERV2RAY", ""))).startsWith("ss://"))

        // The old key is kept so the wait can tell when automatic sign-in has stored a new one.
        val before = prefs.getString("authorization_key", "")
        post("AUTOLOGIN")
        Host.waitFor("signed in again") { prefs.getString("authorization_key", "") != before }
    }

    /**
     * Posts event type 3 with the key under key_string, then idles so main-thread subscribers have
     * run.
     */
    private fun post(what: String) {
        EventBus.getDefault().post(MessageEvent(3).apply { bundle.putString("key_string", what) })
        Host.idle()
    }
}
