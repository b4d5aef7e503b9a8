/*
 * Shows one URL, passed in the launching Intent, in an embedded WebView with a title bar, back and
 * close buttons and a progress bar. initData copies stored cookies that match the target URL into
 * the WebView cookie store before loading it, and finishes at once when no URL is given. initView
 * configures the WebView and installs two clients: one feeds progress and page title into the
 * toolbar and turns new-window requests into new instances of this activity, the other toggles the
 * progress bar and routes special URL schemes to other apps.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.StringUtils
import com.bananago.abcvpn.R
import com.github.kr328.clash.banana.utils.getLocalCookie
import com.github.kr328.clash.design.preference.getLinkUrl
import kotlinx.android.synthetic.main.activity_browser.*
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BrowserActivity : BaseBananaActivity() {
    /**
     * Nullable because getStringExtra returns null when the extra is absent.
     */
    private var loadUrl: String? = ""
    private var isLogin: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_browser
    }

    override fun initData() {
        loadUrl = intent.getStringExtra("url")
        isLogin = intent.getBooleanExtra("isLogin", false)
        // An absent or empty "url" extra ends the activity without loading anything.
        if (!loadUrl.isNullOrEmpty()) {
            // Cache and all cookies are wiped first, so only cookies from getLocalCookie that
            // match this URL are present for the first request.
            webView.clearCache(true)
            val cks = CookieSyncManager.createInstance(this)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.removeAllCookie()
            val cookies = getLocalCookie()
            // toHttpUrlOrNull gives null for anything that is not an http or https URL; then no
            // cookies are copied but the page still loads.
            val targetUrl = loadUrl!!.toHttpUrlOrNull()
            for (cookie: Cookie in cookies) {
                // Cookie.matches checks domain, path and the secure flag, so a cookie scoped to
                // /api is skipped when loading /home. Only name and value are passed on, so
                // attributes such as expiry are dropped and the cookie is bound to loadUrl's host.
                if (targetUrl != null && cookie.matches(targetUrl)) {
                    cookieManager.setCookie(loadUrl, "${cookie.name}=${cookie.value}")
                }
            }
            // Flushing and syncing before loadUrl makes the copied cookies available to the first
            // request.
            cookieManager.flush()
            cks.sync()
            webView.loadUrl(loadUrl!!)
        } else {
            finish()
        }

    }

    override fun initListener() {
        // Back steps through page history via onBackPressed, while close leaves the screen
        // immediately.
        ivBack.setOnClickListener {
            onBackPressed()
        }
        ivClose.setOnClickListener {
            finish()
        }
    }

    override fun initView() {
        // Placeholder title until onReceivedTitle replaces it with the page's own title.
        tvTitle.text = StringUtils.getString(R.string.app_name)


        val webSettings: WebSettings = webView.settings
        WebView.setWebContentsDebuggingEnabled(true);
        // 使能JavaScript
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.allowFileAccess = true;
        // 设置可以支持缩放
        webSettings.setSupportZoom(true)
        webSettings.useWideViewPort = true
        // 设置默认JavaScript可以打开窗口
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Multiple-window support is what makes the WebView call onCreateWindow for new-window
        // requests instead of loading them in place.
        webSettings.setSupportMultipleWindows(true)
        webSettings.defaultTextEncodingName = "utf-8" // 设置字体编码
        webSettings.setAppCacheEnabled(true)
        webSettings.domStorageEnabled = true
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE)
        // LOAD_NO_CACHE makes every load go to the network, whatever the app cache settings above.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // 新窗口中的链接交给新的 BrowserActivity 打开
                val childView = WebView(mActivity)
                childView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                        startActivity(Intent(mActivity, BrowserActivity::class.java).apply {
                            putExtra("url", url)
                        })
                        return true
                    }
                }
                // The transport carries the child back to the WebView; sendToTarget must follow or
                // the new-window request never completes. If obj is not a WebViewTransport,
                // nothing is attached but the message is still sent.
                val transport = resultMsg!!.obj as? WebView.WebViewTransport
                transport?.webView = childView
                resultMsg.sendToTarget()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100 and goes straight into the progress bar.
                pb?.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                tvTitle.text = title
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Shown in onPageStarted and hidden here, so the bar is visible only while a page
                // loads.
                pb?.visibility = View.INVISIBLE
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?,
            ) {
                super.onPageStarted(view, url, favicon)
                pb?.visibility = View.VISIBLE

            }

            // Every URL returns true here; ordinary ones are reloaded into this WebView with
            // loadUrl, so the WebView never navigates on its own.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("BrowserActivity", "shouldOverrideUrlLoading: url : $url")
                if (url.contains(getLinkUrl("/user"))) {
                }
                // This scheme lets a page close the screen.
                if (url == "rocket://close") {
                    finish()
                    return true;
                    //QQ
                } else if (url.startsWith("mqqwpa://") || url.startsWith("mqqapi://")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true;
                    } catch (e: Exception) {
                        // Not installed: the page stays instead of loading the scheme.
                        return true;
                    }
                    //微信
                } else if (url.startsWith("weixin://")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true;
                    } catch (e: Exception) {
                        // Not installed: the page stays instead of loading the scheme.
                        return true;
                    }
                    //支付宝
                } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    // Unlike the branches above, failure here shows a dialog whose positive button
                    // opens an install page in an external browser; either way true is returned
                    // below.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        AlertDialog.Builder(mActivity)
                            .setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton("立即安装", DialogInterface.OnClickListener { dialog, which ->
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://d.alipay.com")
                                    )
                                )
                            })
                            .setNegativeButton("取消", null).show();
                    }
                    return true;
                }
                view.loadUrl(url)
                return true
            }
        }


    }

    override fun onBackPressed() {
        // Back first walks the WebView history, and only when none is left does the activity
        // close.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The WebView is detached from its parent and stopped before destroy; any exception thrown
        // by destroy is swallowed so super.onDestroy still runs.
        webView?.apply {
            val parent = parent
            if (parent != null) {
                (parent as? ViewGroup)?.removeView(this)
            }
            stopLoading()
            settings?.apply {
                javaScriptEnabled = false
            }
            clearHistory()
            clearView()
            removeAllViews()
            try {
                destroy()
            } catch (e: Exception) {

            }
            super.onDestroy()
        }
    }
}
