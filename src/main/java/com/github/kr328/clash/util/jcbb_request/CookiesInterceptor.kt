/*
 * Handles each response in one of two ways. A 403 makes it log in again with the email and
 * password saved in shared preferences, then retry the request once. A response whose path
 * contains passport/auth/login has its v2board_session cookie value saved to the same preferences.
 * Any other response passes through unchanged.
 */
package com.github.kr328.clash.util.jcbb_request

import android.content.Context
import android.text.TextUtils
import com.github.kr328.clash.MainApplication
import com.belvetec.jcbb.viewmodel.UserVModel
import okhttp3.Interceptor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CookiesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val response = chain.proceed(request)
        //403是token过期 自动刷新token
        if (response.code == 403) {
            var email = MainApplication.application.getSharedPreferences(
                "com.sharePreference.android",
                Context.MODE_PRIVATE
            )?.getString(
                "USETNAMN", ""
            ).toString()
            var password = MainApplication.application.getSharedPreferences(
                "com.sharePreference.android",
                Context.MODE_PRIVATE
            )?.getString(
                "PASSWWORD", ""
            ).toString()

            //重新登录的回调在主线程, 等它回来再重试, 重试才带上新的token和cookie
            val signedIn = CountDownLatch(1)
            // The callback ignores both arguments and only counts the latch down, so the wait ends
            // whether the login succeeds or fails.
            UserVModel().loginRequest(email, password) { _, _ -> signedIn.countDown() }
            response.close()
            // The await result is ignored, so after 15 seconds without a callback the request is
            // retried anyway.
            signedIn.await(15, TimeUnit.SECONDS)
            // The retried response is returned without another 403 check, so each call logs in
            // again at most once.
            return chain.proceed(chain.request())
        } else {
            if (!TextUtils.isEmpty(request.url.toUrl().path) && request.url.toUrl()
                    .path.contains("passport/auth/login")
            ) {

                // Headers are read from networkResponse, which is null when the response did not
                // come from the network, for example a cache hit.
                var networkResponse = response.networkResponse
                //--- 获取响应头集合---
                var hearders =
                    if (networkResponse == null || networkResponse.headers == null) null else networkResponse.headers
                //--- 获取所有的Header Values ---
                var result = if (networkResponse == null || hearders == null) null
                else networkResponse.headers.values("Set-Cookie")

                // If no matching cookie is found this stays empty, and the empty value still
                // overwrites the stored one below.
                var sessionCookie = ""

                if (result != null && result.isNotEmpty()) {
                    for (cookie in result) {
                        if (cookie != null && cookie.contains("v2board_session")) {
                            var cookieSplit = cookie.split(";")

                            if (cookieSplit != null && cookieSplit.isNotEmpty()) {
                                for (cookieInfo in cookieSplit) {
                                    if (cookieInfo.contains("v2board_session")) {
                                        var cookieInfoSplit = cookieInfo.split("=")
                                        if (cookieInfoSplit.isNotEmpty()) {
                                            // For example, "v2board_session=abc; path=/" splits
                                            // into "v2board_session=abc" and " path=/", and the
                                            // first part gives "abc". A later match overwrites an
                                            // earlier one.
                                            sessionCookie = cookieInfoSplit[1]
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                MainApplication.application.getSharedPreferences("com.sharePreference.android", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putString("v2board_session", sessionCookie)?.apply()
            }
        }
        return response
    }
}
