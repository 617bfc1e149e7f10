/*
 * Hosts a payment page in a WebView and routes each navigation it attempts. Web links stay in the
 * view; a web link containing order closes this screen, opens the order list and posts an update
 * event; any other scheme is handed to an outside app by intent, with a toast when no app can take
 * it. WEB_URL is read only when onCreate loads the page, so it must be set before the activity
 * starts. onPause and onResume are forwarded to the WebView, and onDestroy detaches and destroys
 * it.
 */
package com.github.kr328.clash.jcbb_activty

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.github.kr328.clash.util.jcbb_util.MessageEvent
import com.github.kr328.clash.util.jcbb_util.MessageType
import com.belvetec.jcbb.R

import org.greenrobot.eventbus.EventBus

class AlipayDetailActivity : JCBBBaseActivty() {

    /**
     * Every branch returns true, so the WebView never follows a link by itself: each URL is
     * reloaded here, ends the screen or leaves by intent.
     */
    val webClient: WebViewClient = object : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

            if (url != null && url.startsWith("http")) {
                if (url.contains("order")) {
                    finish()
                    startActivity(Intent(this@AlipayDetailActivity, OrderListActivity::class.java))
                    // Subscribers on the default bus receive an update-view event whose bundle
                    // maps key_string to USERSUBSCRIBEKEY.
                    EventBus.getDefault().post(MessageEvent(MessageType.EVENTBUS_UPDATEVIEWSEND).apply {
                        bundle.putString("key_string", "USERSUBSCRIBEKEY")
                    })
                } else {
                    view?.loadUrl(url)
                }

            } else {
                // Component and selector are cleared so the target is resolved only by action,
                // category and data.
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                // startActivity throws when no installed app handles the scheme, and that failure
                // is the signal that the app is missing.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    // Only alipays: links get a second check against the generic Alipay start URI;
                    // every other failed scheme is reported as WeChat not installed.
                    if (url != null && url.contains("alipays:")) {
                        val uri = Uri.parse("alipays://platformapi/startApp")
                        val alipayIntent = Intent(Intent.ACTION_VIEW, uri)
                        if (alipayIntent.resolveActivity(this@AlipayDetailActivity.packageManager) == null) {
                            Toast.makeText(this@AlipayDetailActivity, "您手机未安装支付宝,请先安装后在进行支付!", Toast.LENGTH_SHORT).show()
                        } else {
                            startActivity(alipayIntent)
                        }
                    } else {
                        Toast.makeText(this@AlipayDetailActivity, "您手机未安装微信,请先安装后在进行支付!", Toast.LENGTH_SHORT).show()
                    }

                }
            }
            return true


        }
    }
    /**
     * The bar is shown until progress reaches 100; INVISIBLE keeps its layout space, so the page
     * does not shift when it hides.
     */
    val webChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (newProgress == 100) View.INVISIBLE else View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
            super.onProgressChanged(view, newProgress)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activtiy_apps_alipay
    }

    override fun getStatusBarColor(): Int {
        return R.color.colorWhite
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_apps_alipay)
        findViewById<TextView>(R.id.navationBar_title).text = getString(R.string.order_members_pay_title)
        findViewById<ImageView>(R.id.navationBar_back).setOnClickListener {
            finish()
        }
        // Mixed content is never allowed and file access is off, while JavaScript, DOM storage,
        // databases and zoom are on for the payment page.
        var webSettings = findViewById<WebView>(R.id.payWebView).settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.allowFileAccess = false// 禁止访问文件
        webSettings.setSupportZoom(true)// 支持缩放
        webSettings.javaScriptCanOpenWindowsAutomatically = true// 支持通过JS打开新窗口
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE// 关闭webview中缓存
        webSettings.domStorageEnabled = true// 开启 DOM storage API 功能
        webSettings.databaseEnabled = true//开启 database storage API 功能

        // Both clients are attached before loadUrl, so the first page load already goes through
        // the routing and progress logic.
        findViewById<WebView>(R.id.payWebView).webViewClient = webClient
        findViewById<WebView>(R.id.payWebView).webChromeClient = webChromeClient
        findViewById<WebView>(R.id.payWebView).loadUrl(WEB_URL)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * The WebView is removed from its parent before it is stopped and destroyed; the cast relies
     * on the layout placing it in a LinearLayout.
     */
    override fun onDestroy() {
        super.onDestroy()
        val payWebView = findViewById<WebView>(R.id.payWebView)
        payWebView?.clearCache(true)
        //清空
        payWebView?.parent.let {
            (it as LinearLayout).removeView(payWebView)
        }
        payWebView?.stopLoading()
        payWebView?.webChromeClient = null
        payWebView?.removeAllViews()
        payWebView?.destroy()

    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.payWebView)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.payWebView)?.onResume()
    }

    companion object {
        /**
         * JvmField exposes this as a plain static field; being a var, it can be changed at runtime
         * and is read each time onCreate runs.
         */
        @JvmField
        var WEB_URL = "http://service.example"
    }
}
