package com.belvetec.jcbb.viewmodel

import android.content.Context
import com.belvetec.jcbb.service.Entity.CancelOrderEntity
import com.belvetec.jcbb.service.Entity.CouponsData
import com.belvetec.jcbb.service.Entity.NeedUpdateEntity
import com.belvetec.jcbb.service.Entity.NeedUpdateInfo
import com.belvetec.jcbb.service.Entity.PayItem
import com.belvetec.jcbb.service.Entity.PayMentEntity
import com.belvetec.jcbb.service.Entity.STCouponsEntity
import com.belvetec.jcbb.service.Entity.STPayMethod
import com.belvetec.jcbb.service.Entity.SubscribeKeyInfo
import com.belvetec.jcbb.service.Entity.UserAccountEntity
import com.belvetec.jcbb.service.Entity.UserInfoModel
import com.github.kr328.clash.BASEURL
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.util.jcbb_request.RequestCallBack
import com.github.kr328.clash.util.jcbb_request.RequestHelper
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.google.gson.Gson
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import unnamed.LoginEntity
import unnamed.UserInfoEntity

/** The account, subscription and order requests of the panel API, each answering one callback. */
class UserVModel {
    private val preferences
        get() = MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)

    /** A callback that hands a 200 body parsed as T to onData, and any refusal's message to onError. */
    private fun <T> answer(type: Class<T>, onError: (String?) -> Unit, onData: (T) -> Unit) = object : RequestCallBack() {
        override fun onSuccess(code: Int, body: String?) {
            val data = try { Gson().fromJson(body, type) } catch (e: Exception) { null }
            if (data == null) onError(body) else onData(data)
        }

        override fun onFailed(code: Int, message: String?) = onError(message)
    }

    /** Signs in; keeps the token and the credentials that a later automatic sign-in uses. */
    fun loginRequest(email: String, password: String, callBack: (LoginEntity?, String?) -> Unit = { _, _ -> }) {
        val body = FormBody.Builder().add("email", email).add("password", password).build()
        RequestHelper.instance()?.post(BASEURL + "passport/auth/login", body, answer(LoginEntity::class.java, { callBack(null, it) }) {
            preferences.edit().putString("authorization_key", it.data.auth_data)
                .putString("USETNAMN", email).putString("PASSWWORD", password).apply()
            callBack(it, null)
        })
    }

    fun getUserInfo(callBack: (UserInfoModel) -> Unit) {
        RequestHelper.instance()?.get(BASEURL + "user/info", answer(UserAccountEntity::class.java, {}) {
            val info = it.data
            callBack(UserInfoModel(info, info.transfer_enable, info.expired_at ?: 0, info.plan_id ?: 0, info.u))
        })
    }

    /** Fetches the subscription, keeps it as USERINFO, tells the screens (UPDATEUSERRINFO) and gives its key. */
    fun getSubsceibInfo(callBack: (SubscribeKeyInfo) -> Unit) {
        RequestHelper.instance()?.get(BASEURL + "user/getSubscribe", answer(UserInfoEntity::class.java, {}) {
            preferences.edit().putString("USERINFO", Gson().toJson(it)).apply()
            EventBus.getDefault().post(MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND).apply { bundle.putString("key_string", "UPDATEUSERRINFO") })
            callBack(SubscribeKeyInfo(it.data.token.toString()))
        })
    }

    private fun config(flag: String, callBack: (String) -> Unit) {
        val info = preferences.getString("USERINFO", null) ?: return
        val url = Gson().fromJson(info, UserInfoEntity::class.java).data.subscribe_url
        RequestHelper.instance()?.get("$url&flag=$flag", object : RequestCallBack() {
            override fun onSuccess(code: Int, body: String?) = callBack(body ?: "")
        })
    }

    fun clashMeConfig(callBack: (String) -> Unit) = config("clashmeta", callBack)

    fun clashConfig(callBack: (String) -> Unit) = config("clash", callBack)

    fun surgeConfig(callBack: (String) -> Unit) = config("surge", callBack)

    fun v2rayConfig(callBack: (String) -> Unit) = config("v2ray", callBack)

    fun checkNeedUpdate(callBack: (NeedUpdateInfo) -> Unit) {
        val app = MainApplication.application
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        RequestHelper.instance()?.get(BASEURL + "user/checkUpdate?version_code=$versionCode",
            answer(NeedUpdateEntity::class.java, {}) { callBack(it.data) })
    }

    fun getPaymentMethod(callBack: (MutableList<PayItem>?, String?) -> Unit) {
        RequestHelper.instance()?.get(BASEURL + "user/order/getPaymentMethod",
            answer(STPayMethod::class.java, { callBack(null, it) }) { callBack(it.data.toMutableList(), null) })
    }

    fun cheakCouponsISVaild(body: FormBody, callBack: (CouponsData?, String?) -> Unit) {
        RequestHelper.instance()?.post(BASEURL + "user/coupon/check", body,
            answer(STCouponsEntity::class.java, { callBack(null, it) }) { callBack(it.data, null) })
    }

    /** Checks the order out with the pay item's method: type -1 is paid already, else data is the pay page. */
    fun checkOrderForPayIsValid(payItem: PayItem?, callBack: (PayMentEntity?, String?) -> Unit) {
        val body = FormBody.Builder().add("trade_no", payItem?.trade_no ?: "").add("method", payItem?.id.toString()).build()
        RequestHelper.instance()?.post(BASEURL + "user/order/checkout", body,
            answer(PayMentEntity::class.java, { callBack(null, it) }) { callBack(it, null) })
    }

    fun cancelOrder(tradeNo: String?, callBack: (Boolean, String?) -> Unit) {
        val body = FormBody.Builder().add("trade_no", tradeNo ?: "").build()
        RequestHelper.instance()?.post(BASEURL + "user/order/cancel", body,
            answer(CancelOrderEntity::class.java, { callBack(false, it) }) { callBack(it.data, it.message) })
    }
}
