/*
 * Runs the app's main screen. main() builds MainDesign, inflates the drawer header, registers with
 * EventBus, loads base URLs from shared preferences, checks for an app update, refreshes user info
 * and makes sure a profile exists through setup(). It then loops forever, selecting on service
 * events, design requests and a one-second ticker. fetch() copies the running flag, tunnel mode,
 * provider presence and active profile name into the design. onMessageEvent handles EventBus
 * messages to refresh user info, store subscription configs or log in again. The header views stay
 * null until main() inflates them, so updateUserInfo must not run before that.
 */
package com.github.kr328.clash

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.view.GravityCompat
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.ticker
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.jcbb_activty.AboutMeActivity
import com.github.kr328.clash.jcbb_activty.InvitationActivty
import com.github.kr328.clash.jcbb_activty.LoginActivity
import com.github.kr328.clash.jcbb_activty.NewShopListActivity
import com.github.kr328.clash.jcbb_activty.OrderListActivity
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.github.kr328.clash.util.jcbbdialog.BaseDialog
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.belvetec.jcbb.R
import com.belvetec.jcbb.viewmodel.UserVModel
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.UserInfoEntity

/**
 * The activity is its own drawer item listener; main() registers it on the navigation view.
 */
class MainActivity : BaseActivity<MainDesign>(),NavigationView.OnNavigationItemSelectedListener {
    /**
     * One view-model instance serves the update check, user info and subscription requests; the
     * AUTOLOGIN branch builds a separate instance instead.
     */
    private val userVModel: UserVModel = UserVModel()
    //用户邮箱
    private var userEmailTextView: TextView?=null
    //用户等级
    private var userLevelTextView: TextView?=null
    //已使用流量值
    private var trafficValueTextView: TextView?=null
    //重置时间值
    private var resetValueTextView: TextView?=null
    //计划文本值
    private var planTextView: TextView?=null
    //流量使用进度条
    private var trafficProgressBar: ProgressBar?=null
    //是否登录
    private val isLogin: String by lazy {
        // Read once on first access and then cached for the activity's lifetime, so later writes
        // to the stored flag are not seen here; a missing key yields the empty-string default.
        application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)?.getString(
            "isLogin","").toString()
    }
    /**
     * Lazy like isLogin, so a link written later by the USERSUBSCRIBEKEY handler is not picked up
     * once this has been read.
     */
    private val subscribeUrl: String by lazy {
        application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)?.getString("USERNUBSECLINK",
            ""
        ).toString()
    }
    //推广菜单项
    private var accoutmenuItem: MenuItem?=null

    /**
     * JCBB  登出
     */
    private suspend fun loginOutClick(){
        // Every stored profile is deleted, so setup() will create a fresh profile the next time it
        // finds the list empty.
        val manager = ProfileManager(this@MainActivity)
        manager.queryAll().let {
            it.forEach {
                manager.delete(it.uuid)
            }
        }
        // Local login data is cleared both before and after the authorization key is emptied.
        cleanSharePrenceDataSoure()
        saveValue("authorization_key","")  //删除 Token
        cleanSharePrenceDataSoure()  //删除本地登录信息
        // LoginActivity is launched first; the dialog below is still built on this activity.
        startActivity(Intent(this,LoginActivity::class.java))
        val baseDialog = BaseDialog(this)
        baseDialog.window!!.setContentView(R.layout.dialog_center)
        baseDialog.setCanceledOnTouchOutside(true)
        baseDialog.show()
        // Confirm finishes MainActivity; cancel only dismisses the dialog and leaves the activity
        // alive.
        baseDialog.findViewById<TextView>(R.id.dialog_alert_confirm).setOnClickListener {
            finish()
        }
        baseDialog.findViewById<TextView>(R.id.dialog_alert_cancel).setOnClickListener{
            baseDialog.dismiss()
        }
    }

    private suspend fun startClash(design: MainDesign) {
        val active = withProfile { queryActive() }

        // Starting is refused unless an active profile exists and has been imported; the toast's
        // action opens the profile list and the method returns without touching the service.
        if (active == null || !active.imported) {
            design.showToast(R.string.no_profile_selected, ToastDuration.Long) {
                setAction(R.string.profiles) {
                    startActivity(ProfilesActivity::class.intent)
                }
            }

            return
        }

        // A non-null intent is launched for its result, and the service start is retried only on
        // RESULT_OK; a null intent needs no further step here.
        val intent = startClashService()

        if (intent != null) {
            try {
                val result = startActivityForResult(StartActivityForResult(), intent)

                if (result.resultCode == RESULT_OK)
                    startClashService()
            } catch (e: Exception) {
                this.design?.showToast(R.string.unable_to_start_vpn, ToastDuration.Long)
            }
        }
    }

    /**
     * Sets the running flag first, then queries tunnel state and providers in two separate
     * withClash calls before applying mode and provider presence.
     */
    suspend fun  fetch(design: MainDesign) {
        design.setClashRunning(clashRunning)

        val state = withClash {
            queryTunnelState()
        }
        val providers = withClash {
            queryProviders()
        }

        design.setMode(state.mode)
        design.setHasProviders(providers.isNotEmpty())

        withProfile {
            // The active profile's name is set from Dispatchers.Default; a null active profile
            // passes null to the design.
            withContext(Dispatchers.Default) {
                design.setProfileName(queryActive()?.name)
            }
        }
    }

    override suspend fun main() {
        val design = MainDesign(this)

        setContentDesign(design)
        // Traffic is fetched in parallel on the IO dispatcher while fetch() below is awaited.
        launch(Dispatchers.IO) {
            design.fetchTraffic()
        }
        fetch(design)
        // The header views are looked up only here, so updateUserInfo's non-null assertions depend
        // on this step running first.
        val headerView = this.design?.binding?.navView?.inflateHeaderView(R.layout.nav_header)
        userEmailTextView = headerView?.findViewById(R.id.userEmailTextView)
        userLevelTextView = headerView?.findViewById(R.id.userLevelTextView)
        trafficValueTextView = headerView?.findViewById(R.id.trafficValueTextView)
        resetValueTextView = headerView?.findViewById(R.id.resetValueTextView)
        planTextView = headerView?.findViewById(R.id.planTextView)
        trafficProgressBar = headerView?.findViewById(R.id.trafficProgressBar)
        this.design?.binding?.navView?.setNavigationItemSelectedListener(this)
        // Kept so updateUserInfo can show or hide the promotion entry by verification status.
        accoutmenuItem = this.design?.binding?.navView?.menu?.findItem(R.id.promotion)
        this.design?.binding?.renewalBtn?.setOnClickListener {
            startActivity(Intent(this,OrderListActivity::class.java))
        }
        //注册
        EventBus.getDefault().register(this)
        //从啦缓存
        BASEURL = MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)?.getString("BASEURLKET",
            ""
        ).toString()
        // Both base URLs fall back to the empty-string default when missing and are set before the
        // update check and the view-model calls that follow.
        BASEWebURL = MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)?.getString("BASEWEBURLKET",
            ""
        ).toString()
        checkUpdate()
        userVModel.checkNeedUpdate {
            // Only needUpdate equal to 1 opens the dialog; any other value does nothing.
            if (it.needUpdate == 1){
                val mainDialog = BaseDialog(this)
                mainDialog.window!!.setContentView(R.layout.dialog_center)
                mainDialog.setCanceledOnTouchOutside(false)
                mainDialog.show()
                mainDialog.window.findViewById<TextView>(R.id.dialog_alert_title).text = "更新提醒"
                mainDialog.window.findViewById<TextView>(R.id.dialog_alert_content).text =
                    "最新版本:${it.versionNumber}\n更新日志:\n${it.versionDescribe}"
                // The same dialog is reused: it is dismissed, switched to the progress layout,
                // made non-cancelable and shown again, and UpdateService then gets the download
                // URL under the "updateurl" extra.
                mainDialog.findViewById<TextView>(R.id.dialog_alert_confirm).setOnClickListener { _ ->
                    mainDialog.dismiss()
                    mainDialog.window!!.setContentView(R.layout.dialog_progressbar)
                    mainDialog.window.findViewById<TextView>(R.id.dialog_alert_title).text = "更新提醒"
                    mainDialog.window.findViewById<TextView>(R.id.dialog_alert_content).text = "正在下载更新包"
                    mainDialog.setCancelable(false)
                    mainDialog.setCanceledOnTouchOutside(false)
                    mainDialog.show()
                    startService(Intent(this, UpdateService::class.java).putExtra("updateurl", it.downUrl))
                }
                mainDialog.findViewById<TextView>(R.id.dialog_alert_cancel).setOnClickListener {
                    mainDialog.dismiss()
                }
            }
        }
        // User info is requested before setup(), which may open RequestConfigureStoreActivity.
        updateUserInfo()
        setup()
        // Emits once per second; its clause below is used only while Clash is running.
        val ticker = ticker(TimeUnit.SECONDS.toMillis(1))
        while (isActive) {
            // Each pass waits for whichever clause is ready first. clashRunning is checked again
            // on every pass, so traffic polling stops while the service is stopped and resumes
            // once it is running.
            select<Unit> {
                events.onReceive {
                    when (it) {
                        // A recreated service and each of the four state events all refresh the
                        // screen through fetch().
                        Event.ServiceRecreated -> {
                            fetch(design)
                        }
                        Event.ClashStart, Event.ClashStop,Event.LoadComplete,Event.ProfileChanged -> {
                            fetch(design)
                        }
                        Event.ProfileLoaded -> design.showToast(R.string.profile_loaded, ToastDuration.Long)
                        else -> { }
                    }
                }
                design.requests.onReceive {
                    when (it) {
                        MainDesign.Request.StartClash -> {
                            startClash(design)
                        }
                        MainDesign.Request.StopClash -> {
                            stopClashService()
                        }
                        MainDesign.Request.OpenProxy -> {
                            startActivity(ProxyActivity::class.intent)
                        }
                        MainDesign.Request.OpenProfiles -> {
                            startActivity(ProfilesActivity::class.intent)
                        }
                        MainDesign.Request.OpenLogs -> {
                            // Live log capture opens the logcat screen; otherwise the saved-logs
                            // list opens.
                            if (LogcatService.running) {
                                startActivity(LogcatActivity::class.intent)
                            } else {
                                startActivity(LogsActivity::class.intent)
                            }
                        }
                        MainDesign.Request.OpenSettings -> {
                            startActivity(SettingsActivity::class.intent)
                        }
                        MainDesign.Request.Reload -> {
                            withClash { reload(this) }
                        }
                        MainDesign.Request.OpenHelp -> {
                            startActivity(HelpActivity::class.intent)
                        }
                    }
                }
                if (clashRunning) {
                    ticker.onReceive {
                        design.fetchTraffic()
                    }
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Ends the EventBus registration made in main() so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    //监听接收
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Only EVENTBUS_UPDATEVIEWSEND is handled; its string picks one of three independent
        // actions, and an unmatched string does nothing.
        when(event.type){
            MessageType.EVENTBUS_UPDATEVIEWSEND ->{
                if (event.string == "UPDATEUSERRINFO"){
                    updateUserInfo()
                }
                if (event.string == "USERSUBSCRIBEKEY"){
                    userVModel.getSubsceibInfo {
                        // A key equal to the literal "null" or empty stops here, so no link or
                        // configs are stored.
                        if (it.userSubKey == "null" || it.userSubKey == "") return@getSubsceibInfo

                            // The subscription link is built from the key. The four config
                            // requests below each store their result under their own key, in
                            // whatever order their callbacks run.
                            application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                                .edit()
                                .putString("USERNUBSECLINK", "https://www.vpn-service.example/link/${it.userSubKey}")
                                .apply()
                            userVModel.clashMeConfig {
                                application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("USERCLASHME", it)
                                    .apply()
                            }
                            userVModel.clashConfig {
                                application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("USERCLASH", it)
                                    .apply()

                            }
                            userVModel.surgeConfig {
                                application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("USERSURAGE", it)
                                    .apply()
                            }
                            userVModel.v2rayConfig {
                                application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("USERV2RAY", it)
                                    .apply()
                            }
                            // The flag is set once the four requests have been issued; setting it
                            // does not wait for their callbacks.
                            application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("USESUBINFOGET", true)
                                .apply()
                        }
                }
                if (event.string == "AUTOLOGIN"){
                    // Uses a fresh view-model with the stored username and password, each falling
                    // back to an empty string when missing.
                    UserVModel().loginRequest(MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)?.getString("USETNAMN",
                        ""
                    ).toString(),MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)?.getString("PASSWWORD",
                        ""
                    ).toString())
                }
            }
            else -> { }
        }
    }
    /**
     * Promotion returns false, so the item is not marked selected and the drawer stays open. Every
     * other id, unknown ones included, closes the drawer and returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.donate -> {
                startActivity(Intent(this, InvitationActivty::class.java))
            }
            R.id.aboutItem -> {
                startActivity(Intent(this, AboutMeActivity::class.java))
            }
            R.id.sub_setting -> {
                startActivity(Intent(this, OrderListActivity::class.java))
            }
            R.id.promotion -> {
                return false
            }
            R.id.shop_config -> startActivity(Intent(this, NewShopListActivity::class.java))
            // A coroutine is needed because loginOutClick suspends.
            R.id.loginOut -> launch { loginOutClick() }
        }
        design?.binding?.drawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }
    @SuppressLint("SuspiciousIndentation")
    suspend fun setup(){
        // Reuses the first existing profile's uuid, name, source and interval. Otherwise it
        // creates a URL profile named JCBB whose source comes from the stored user info. The
        // default interval is 1440 minutes, which is 86,400,000 ms.
        val manager = ProfileManager(this)
        val currentProfile = manager.queryAll()
        var uuid = UUID.randomUUID()
        var name = "JCBB"
        var source = ""
        var interval = TimeUnit.MINUTES.toMillis(1440)
        if (currentProfile.isNotEmpty()) {
            uuid = currentProfile.first().uuid
            name = currentProfile.first().name
            source = currentProfile.first().source
            interval = currentProfile.first().interval
        }
        else {
            // With no stored user info the source is an empty string. The lambda also assigns
            // source, so the patch below sends the same URL the profile was created with.
            uuid = manager.create(Profile.Type.Url, name ,MainApplication.application.getSharedPreferences("com.sharePreference.android", MODE_PRIVATE)?.getString("USERINFO",
                ""
            )?.let {
                source = Gson().fromJson(it, UserInfoEntity::class.java)?.data?.subscribe_url ?: ""
                source
            } ?: "")
        }
        // The profile is patched and the configuration screen is then opened. An exception with a
        // non-null message shows the expired-link toast; one with a null message is swallowed
        // silently.
        try {
            withProfile {
                patch(uuid, name, source, interval)
                startActivity(RequestConfigureStoreActivity::class.intent)
            }
        }
        catch (e:Exception){
            if (e.message != null){
                Toast.makeText(this,"订阅链接已失效,请保持网络良好情况登录JCBB,如果退出登录还是无法使用,请联系线上客服处理!",Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The result arrives in a callback and is written straight into the header views, which must
     * already have been set by main().
     */
    fun updateUserInfo(){
        userVModel.getUserInfo { userInfo ->
            if (userInfo.info.isVerified == 1){
                userEmailTextView.let {
                    it!!.text = application.getSharedPreferences(
                        "com.sharePreference.android",
                        Context.MODE_PRIVATE
                    )?.getString("USETNAMN", "")
                }
                userLevelTextView.let {
                    it!!.text = "会员"
                }
                accoutmenuItem.let {
                    it!!.isVisible = true
                }
            }else{
                userEmailTextView.let { it!!.text = application.getSharedPreferences(
                    "com.sharePreference.android",
                    Context.MODE_PRIVATE
                )?.getString("USETNAMN", "")
                }
                userLevelTextView.let { it!!.text = "游客" }
                accoutmenuItem.let { it!!.isVisible = false}
            }
            //更新流量使用
            trafficValueTextView.let {
                // Shows total traffic as bytesToGb applied to transfer_round.
                it!!.text = "总: ${bytesToGb(userInfo.transfer_round.toLong())}GB"
            }
            val start: Calendar = Calendar.getInstance()
            // expiredAt is in seconds, so it is multiplied by 1000 for Calendar; for example,
            // 1700000000 becomes 1700000000000 ms.
            start.timeInMillis = userInfo.expiredAt.toLong()*1000
            // Calendar.MONTH is zero-based, hence the +1, so January's 0 shows as 1. Fields are
            // not zero-padded.
            resetValueTextView.let { it!!.text = "到期日: ${start.get(Calendar.YEAR)}-${start.get(
                Calendar.MONTH)+1}-${start.get(Calendar.DAY_OF_MONTH)}"  }
            planTextView.let { it!!.text = getSubLevel(userInfo.planId) }
            // Progress is the used amount u converted by bytesToGb and truncated toward zero by
            // toInt.
            trafficProgressBar.let { it!!.progress = bytesToGb(userInfo.u.toLong()).toInt() }
        }
    }
}
