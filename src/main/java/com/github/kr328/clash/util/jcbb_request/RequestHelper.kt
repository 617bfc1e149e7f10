/*
 * Sends HTTP GET and form POST requests through one shared OkHttp client and delivers the results
 * on the Android main thread. A single instance, created lazily by instance(), sets up the client
 * with a cookie jar, timeouts and two interceptors. The cookie jar stores login and register
 * cookies in shared preferences and replays the session cookie on later calls. get and post build
 * a Request through createRequest, run the blocking call on a pool thread, then post onSuccess or
 * onFailed and finally onFinished to the main looper. Failure text comes from onFailedWithCode,
 * which can also open the login screen or post EventBus events depending on the status code.
 */
package com.github.kr328.clash.util.jcbb_request

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.jcbb_activty.LoginActivity
import com.github.kr328.clash.util.jcbb_entity.NetWorkBaseEntity
import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.google.gson.Gson

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

/**
 * The constructor is private, so instances come only from instance(), which passes null and so
 * uses the shared mDefaultBuilder.
 */
class RequestHelper private constructor(builder: OkHttpClient.Builder?) {
    /**
     * Up to ten core threads run the blocking calls, and every thread gets the same name.
     */
    private val mThreadPool = ScheduledThreadPoolExecutor(10, ThreadFactory { r ->
        Thread(r).apply {
            name = "request_helper-thread"
        }
    })

    /**
     * Bound to the main looper; every callback goes through this handler, so callbacks run on the
     * UI thread in the order they were posted.
     */
    private val mUIHandler = Handler(Looper.getMainLooper())

    private val mDefaultRequestCallback = RequestCallBack()

    private var mClientBuilder: OkHttpClient.Builder? = null

    var mClient: OkHttpClient? = null

    /**
     * 创建client,
     * 初始化
     */
    init {
        // A null argument selects the companion's shared builder, so its settings and the ones
        // added below both apply.
        mClientBuilder = if (builder == null) mDefaultBuilder else builder

        mClientBuilder?.cookieJar(object : CookieJar{
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                //cookie持久化处理
                val request = url.toUrl()
                val cookieList = ArrayList<Cookie>()
                // Only this one key is sent; adding names here sends more stored values as
                // cookies.
                val keyList = listOf("v2board_session")
                // Requests to the login path carry no stored cookie; every other path gets one
                // cookie per key, scoped to the request host and path "/", and marked secure and
                // httpOnly.
                if(request.path != "/api/v1/passport/auth/login") {
                    keyList.forEach { key ->
                        val sharedPreferences = MainApplication.application.getSharedPreferences(
                            "com.sharePreference.android",
                            Context.MODE_PRIVATE
                        )
                        // getString falls back to "" when nothing is stored, so the cookie is
                        // still sent, with an empty value.
                        val cookie = sharedPreferences?.getString(key, "")
                        cookieList.add(
                            Cookie.Builder().name(key).value(cookie.toString())
                                .domain(request.host).path("/").secure().httpOnly().build()
                        )
                    }
                }
                return cookieList
            }

            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                //cookie持久化处理
                val request = url.toUrl()
                // Cookies are stored only from login and register responses, each under its own
                // name, replacing any older value; cookies from any other response are not kept.
                if(request.path == "/api/v1/passport/auth/login" || request.path == "/api/v1/passport/auth/register") {
                    cookies.forEach { cookie ->
                        val sharedPreferences = MainApplication.application.getSharedPreferences(
                            "com.sharePreference.android",
                            Context.MODE_PRIVATE
                        )
                        sharedPreferences?.edit()?.putString(cookie.name,cookie.value)?.apply()
                    }
                }
            }
        })

        // These 15-second limits are applied after the builder's 5-second defaults, so they
        // replace them.
        mClientBuilder?.connectTimeout(15000, TimeUnit.MILLISECONDS)
        mClientBuilder?.readTimeout(15000, TimeUnit.MILLISECONDS)
        mClientBuilder?.writeTimeout(15000, TimeUnit.MILLISECONDS)
        // Interceptors run in the order they are added: cookies first, then headers.
        mClientBuilder?.addInterceptor(CookiesInterceptor())
        mClientBuilder?.addInterceptor(HeaderInterceptor())


        mClient = mClientBuilder!!.build()
    }

    /**
     * 创建一个Request对象
     *
     * 检查下传进来的url
     * 防止空格 以及换行
     * @param url
     * @param body
     * @return
     */
    private fun createRequest(
        url: String,
        body: RequestBody?,
        callback: RequestCallBack
    ): Request? {
        // 对url做下处理
        val mUrl = url.replace(" ".toRegex(), "").replace("\n".toRegex(), "").replace("\r".toRegex(), "")
        // Request.Builder.url throws on a malformed or unsupported URL. In that case onFailed(404,
        // generic text) runs synchronously on the caller's thread, null is returned and onFinished
        // is never called.
        try {
            val builder = Request.Builder()
            builder.url(mUrl)
            // A non-null body switches the method to POST; otherwise the builder's default GET is
            // used.
            if(body != null){
                builder.method("POST",body)
            }
            return builder.build()
        } catch (e: java.lang.Exception) {
            callback.onFailed(
                404,
                "请检查超时,请检查您的网络,或者稍后再试!"
            )
            return null
        }
    }

    /**
     * 发起GET请求
     * @param url
     */
    operator fun get(url: String, callback: RequestCallBack) {
        // A null request means createRequest has already reported the failure, so nothing is
        // scheduled.
        val request: Request = createRequest(url, null, callback) ?: return
        mThreadPool.execute {
            var code = 0
            var data: String? = null
            var responseBody: ResponseBody? = null
            try {
                // execute() blocks this pool thread until the response arrives or a timeout or I/O
                // error throws.
                val response = mClient!!.newCall(request).execute()
                code = response.code
                responseBody = response.body
                // The body is read fully here on the pool thread, because string() can consume it
                // only once.
                data = responseBody?.string()
                mUIHandler.post(Runnable {
                    try {
                        // Only 200 and 204 count as success, and an empty body is passed as "".
                        // Any other code, or an exception thrown by onSuccess itself, ends in
                        // onFailed with the same code.
                        checkNotNull(callback)
                        //输出返回结果
                        if (code == 200 || code == 204) {
                            callback.onSuccess(code, if (!TextUtils.isEmpty(data)) data else "")
                        } else {
                            callback.onFailed(code, onFailedWithCode(code, data))
                        }
                    } catch (e: Exception) {
                        callback.onFailed(code, onFailedWithCode(code, data))
                    }
                })
            } catch (e: Exception) {
                // Every exception, timeouts included, is reported as code 404 with the exception
                // message. This branch therefore always ends in onFailed, and the 404 login
                // redirect fires only if that message parses as JSON.
                val failedCode = 404
                val failedData = e.message
                mUIHandler.post(Runnable {
                    try {
                        checkNotNull(callback)
                        //输出返回结果
                        if (failedCode == 200 || failedCode == 204) {
                            callback.onSuccess(failedCode, if (!TextUtils.isEmpty(failedData)) failedData else "")
                        } else {
                            callback.onFailed(failedCode, onFailedWithCode(failedCode, failedData))
                        }
                    } catch (e: Exception) {
                        callback.onFailed(failedCode, onFailedWithCode(failedCode, failedData))
                    }
                })
            } finally {
                // Closing in finally releases the connection even when reading the body throws.
                responseBody?.close()
                // onFinished is posted after the result runnable on the same handler, so the main
                // thread runs it after onSuccess or onFailed.
                invokeFinished(callback)
            }
        }
    }

    /**
     * 结束调用
     *
     * @param callback
     */
    private fun invokeFinished(callback: RequestCallBack?) {
        if (callback == null) {
            return
        }
        mUIHandler.post { callback.onFinished() }
    }

    /**
     * 针对各接口返回的message进行特殊处理,列举
     *
     * @param code
     * @param data
     * @return
     */
    private fun onFailedWithCode(code: Int, data: String?): String {
        // The default text is returned when data is null or empty. A parsed body replaces it with
        // its message, or with "" when the message field is missing.
        var result = "请检查超时,请检查您的网络,或者稍后再试!"
        if (!TextUtils.isEmpty(data)) {
            try {
                val bean = Gson().fromJson(data, NetWorkBaseEntity::class.java)
                result = bean?.message ?: ""

                // These side effects run on the main thread, because this method is called only
                // from posted runnables.
                when (code) {
                    // A 404 whose body parses launches LoginActivity in a new task from the
                    // application context.
                    404 -> {
                        val context = MainApplication.application;
                        val intent = Intent(context,LoginActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                    // A 403 posts an update event tagged AUTOLOGIN for subscribers to handle.
                    403 -> {
                        EventBus.getDefault().post(MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND).apply {
                            bundle.putString("key_string","AUTOLOGIN")
                        })
                    }
                    // For 422 the first password error replaces the message, so errors.password =
                    // ["too short"] gives "too short". An empty list makes first() throw, which
                    // leads to the catch below with the body message kept.
                    422 -> {
                        val errors = bean?.errors
                        if (errors != null) {
                            val errorPwd = errors.password
                            if (errorPwd != null) {
                                result = errorPwd.first().toString()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Data that fails to parse posts an ERRORNETWORK event, and result keeps whatever
                // was set before the throw, which is the default text if parsing itself failed.
                EventBus.getDefault().post(MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND).apply {
                    bundle.putString("key_string","ERRORNETWORK")
                })
            }
        }
        return result
    }

    /**
     * 发起Post请求
     *
     * @param url
     * @param body
     */
    fun post(url: String, body: FormBody?, callback: RequestCallBack) {
        // Same flow as get, except that a non-null form body makes createRequest issue a POST; a
        // null body gives a GET.
        val request: Request = createRequest(url, body, callback) ?: return
        mThreadPool.execute {
            var code = 0
            var data: String? = null
            var responseBody: ResponseBody? = null
            try {
                val response = mClient!!.newCall(request).execute()
                code = response.code
                responseBody = response.body
                data = responseBody?.string()
                mUIHandler.post(Runnable {
                    try {
                        checkNotNull(callback)
                        //输出返回结果
                        if (code == 200 || code == 204) {
                            callback.onSuccess(code, if (!TextUtils.isEmpty(data)) data else "")
                        } else {
                            callback.onFailed(code, onFailedWithCode(code, data))
                        }
                    } catch (e: Exception) {
                        callback.onFailed(code, onFailedWithCode(code, data))
                    }
                })
            } catch (e: Exception) {
                // Same mapping as in get: any transport exception becomes code 404 carrying the
                // exception message.
                val failedCode = 404
                val failedData = e.message
                mUIHandler.post(Runnable {
                    try {
                        checkNotNull(callback)
                        //输出返回结果
                        if (failedCode == 200 || failedCode == 204) {
                            callback.onSuccess(failedCode, if (!TextUtils.isEmpty(failedData)) failedData else "")
                        } else {
                            callback.onFailed(failedCode, onFailedWithCode(failedCode, failedData))
                        }
                    } catch (e: Exception) {
                        callback.onFailed(failedCode, onFailedWithCode(failedCode, failedData))
                    }
                })
            } finally {
                responseBody?.close()
                // onFinished follows the result callback here too, in the same posting order as in
                // get.
                invokeFinished(callback)
            }
        }
    }

    companion object {
        private var sInstance: RequestHelper? = null

        /**
         * Shared builder with 5-second timeouts and redirects turned off, so 3xx responses reach
         * callers through onFailed.
         */
        val mDefaultBuilder: OkHttpClient.Builder =
            OkHttpClient.Builder().apply {
                connectTimeout(5, TimeUnit.SECONDS)
                writeTimeout(5, TimeUnit.SECONDS)
                readTimeout(5, TimeUnit.SECONDS)
                followRedirects(false)
                followSslRedirects(false)
            }

        /**
         * Double-checked lazy creation; after the first call it returns the same instance every
         * time.
         */
        fun instance(): RequestHelper? {
            if (sInstance == null) {
                synchronized(RequestHelper::class.java) {
                    if (sInstance == null) {
                        sInstance = RequestHelper(null)
                    }
                }
            }
            return sInstance
        }
    }
}
