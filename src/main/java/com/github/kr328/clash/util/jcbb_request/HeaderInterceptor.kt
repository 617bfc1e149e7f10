/*
 * Adds an authorization header to every outgoing request, holding the token saved under
 * authorization_key in shared preferences, and sends the request without it when no token is
 * stored.
 */
package com.github.kr328.clash.util.jcbb_request

import android.content.Context
import android.text.TextUtils
import com.github.kr328.clash.MainApplication
import okhttp3.Interceptor
import okhttp3.Request

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        var request = chain.request()

        val newRequest: Request = request.newBuilder()
            .apply {
                // Attach the stored authorization token, if any
                var token = MainApplication.application.getSharedPreferences(
                    "com.sharePreference.android",
                    Context.MODE_PRIVATE
                )?.getString(
                    "authorization_key", ""
                )

                // isEmpty treats both null and "" as missing, so the header is only added for a
                // non-empty token.
                if (!TextUtils.isEmpty(token) && token != null) {
                    addHeader("authorization", token)
                }
            }
            .build()
        return chain.proceed(newRequest)
    }
}
