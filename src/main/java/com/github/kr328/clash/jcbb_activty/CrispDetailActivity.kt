/*
 * Opens a support chat page, bundled as a local asset, inside a WebView. When the page finishes
 * loading, the WebViewClient calls the page's openCrisp JavaScript function, so the chat opens
 * only after the page's scripts have loaded. A chrome client drives the progress bar, and the
 * lifecycle methods pause and resume the WebView and at the end detach and destroy it.
 */
package com.github.kr328.clash.jcbb_activty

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

import com.belvetec.jcbb.R

class CrispDetailActivity : JCBBBaseActivty() {
    override fun getLayoutId(): Int {
        return R.layout.activtiy_apps_crisp
    }

    override fun getStatusBarColor(): Int {
        return R.color.colorWhite
    }


    /**
     * The bar is hidden at 100 and shown at any lower value; INVISIBLE keeps its space in the
     * layout.
     */
    val webChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            findViewById<ProgressBar>(R.id.crispProgressBar).visibility = if (newProgress == 100) View.INVISIBLE else View.VISIBLE
            findViewById<ProgressBar>(R.id.crispProgressBar).progress = newProgress
            super.onProgressChanged(view, newProgress)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_apps_crisp)
        findViewById<TextView>(R.id.navationBar_title).text = getString(R.string.main_crisp_title)
        findViewById<ImageView>(R.id.navationBar_back).setOnClickListener {
            finish()
        }
        var webSettings = findViewById<WebView>(R.id.crispWebView).settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        webSettings.allowFileAccess = true// 设置可以访问文件
        webSettings.setSupportZoom(true)// 支持缩放
        webSettings.javaScriptCanOpenWindowsAutomatically = true// 支持通过JS打开新窗口
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE// 关闭webview中缓存
        webSettings.domStorageEnabled = true// 开启 DOM storage API 功能
        webSettings.databaseEnabled = true//开启 database storage API 功能

        findViewById<WebView>(R.id.crispWebView).webChromeClient = webChromeClient
        // The client is set right after loadUrl; the load runs asynchronously, so the client is in
        // place before the page can finish.
        findViewById<WebView>(R.id.crispWebView).loadUrl("file:///android_asset/jcbb_crisp.html")
        findViewById<WebView>(R.id.crispWebView).webViewClient = object : WebViewClient() {
            // 页面加载完成后再打开客服
            override fun onPageFinished(view: WebView, url: String?) = view.loadUrl("javascript:openCrisp()")
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * clearCache with true also removes cached disk files; the view is then taken out of its
     * LinearLayout parent, stopped, stripped of its chrome client and children, and destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val crispWebView = findViewById<WebView>(R.id.crispWebView)
        crispWebView?.clearCache(true)
        //清空
        crispWebView?.parent.let {
            (it as LinearLayout).removeView(crispWebView)
        }
        crispWebView?.stopLoading()
        crispWebView?.webChromeClient = null
        crispWebView?.removeAllViews()
        crispWebView?.destroy()

    }

    /**
     * Pausing the WebView stops its timers and scripts while the screen is hidden, and onResume
     * starts them again.
     */
    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.crispWebView)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.crispWebView)?.onResume()
    }

}
