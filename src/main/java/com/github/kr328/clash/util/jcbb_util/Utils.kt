/*
 * Trust manager that hands client and server chain checks to the platform's default X509 trust
 * manager, which is built lazily on the first check. It reports its own list of accepted issuers
 * as empty.
 */
package com.github.kr328.clash.util.jcbb_util

import android.annotation.SuppressLint

import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class Utils {

    class TrustAllManager : X509TrustManager {
        // Certificate checks are handed to the platform's default trust store
        private val defaultTrustManager: X509TrustManager by lazy {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore initializes the factory with the system's installed CA certificates.
            factory.init(null as KeyStore?)
            // first() throws if the factory offers no X509 manager, and Kotlin's lazy then retries
            // on the next access.
            factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?
        ) {
            // If the delegate rejects the chain, it throws a CertificateException, which reaches
            // the caller unchanged.
            defaultTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?
        ) {
            // Server chains pass or fail exactly as the default trust manager decides.
            defaultTrustManager.checkServerTrusted(chain, authType)
        }

        @SuppressLint("TrustAllX509TrustManager")
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            // Always reports no accepted issuers, whatever the delegate's own list holds.
            return emptyArray()
        }

    }

}
