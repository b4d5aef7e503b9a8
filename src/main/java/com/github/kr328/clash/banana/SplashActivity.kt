/*
 * Sets up the splash screen and picks the list of server domains before moving on to the next
 * screen. The domain list comes either from preferences or from three entrance URLs queried in
 * parallel, with one non-empty result chosen at random. Either way, message 0 to handler starts a
 * step that requests the config, may run a one-second countdown, and then calls autoLogin.
 * autoLogin probes the public API and steps through the domains on failure. State shared between
 * these steps lives in MainApplication (domains, domainsIndex, newNoticeInfo) and in the SPUtils
 * keys curDomain, domains and domainsIndex.
 */
package com.github.kr328.clash.banana

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.model.NewNoticeInfo
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.github.kr328.clash.design.preference.curDomain
import com.github.kr328.clash.design.preference.baseUrl
import com.github.kr328.clash.design.preference.configUrl
import com.github.kr328.clash.design.preference.getLinkUrl
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

class SplashActivity : BaseBananaActivity() {
    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance of the activity.
         */
        var retryConfigTime = 3
    }
    /**
     * Read from the launch intent in initView; once autoLogin succeeds, it decides between
     * LoginActivity and AccelerateActivity.
     */
    private var isSkipToLoginPage = false
    /**
     * Seconds left in the countdown. handler only calls getConfig while this is still 3, and
     * lowers it once per tick only when a start image is enabled.
     */
    private var time = 3
    /**
     * Lazy, so each provider is asked at most once per activity instance.
     */
    private val startImgSwitch: Boolean by lazy {
        StartImgSwitchProvider()
    }
    val startImgUrl: String? by lazy {
        StartImgUrlProvider()
    }
    val startImgLinkUrl: String? by lazy {
        StartImgLinkUrlProvider()
    }
    /**
     * Loaded start images are cached in memory and on disk, and stretched to fill the target
     * exactly.
     */
    private val mOptions: DisplayImageOptions = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .displayer(SimpleBitmapDisplayer())
        .build()

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }


    /**
     * async runs on the activity's own coroutine scope and starts at once, so the three calls in
     * getBaseUrlFormNet fetch at the same time.
     */
    private fun getBaseUrlFromEntrance(url: String) = async {
        fetchBaseUrlFromEntrance(url)
    }

    internal suspend fun getUrlList(deferred: Deferred<String?>?): List<String> {
        var data: String? = ""
        try {
            data = deferred?.await()
        } catch (e: Exception) {
            return emptyList()
        }
        return try {
            JsonParser.parseString(data).asJsonObject["base_url"].asJsonArray.map { it.asString }
                .filter { it.isNotEmpty() && (it.startsWith("https://") || it.startsWith("http://")) }
        } catch (e: Exception) {
            emptyList()
        }

    }


    /**
     * Fetches configUrl asynchronously and passes the result to SplashActivityConfigCallback;
     * handler calls it once, on the first tick.
     */
    fun getConfig() = OkHttpUtils.getDataAsynFromNet(configUrl, SplashActivityConfigCallback(this))

    /**
     * Domain setup suspends on network calls, so it runs in a coroutine rather than blocking
     * initData.
     */
    override fun initData() {
        launch {
            getBaseUrlFormNet()
        }
    }

    /**
     * Makes a blocking request, which is why autoLogin calls it on Dispatchers.IO. A thrown
     * request, a non-success status or an unparsable body all give null, and null makes autoLogin
     * try the next domain.
     */
    private fun getUserApi(): NewNoticeInfo? {
        var linkResult: Response? = null
        var link = ""
        var info: NewNoticeInfo? = null
        try {
            linkResult = OkHttpUtils.getDataSynFromNet(getLinkUrl("/api/v2/public"))
        } catch (e: Exception) {

        }
        if (linkResult != null && linkResult.isSuccessful) {
            link = linkResult.body?.string() ?: ""
            info = try {
                GsonUtils.getGson().fromJson(link, NewNoticeInfo::class.java)
            } catch (e: Exception) {
                null
            }
        }
        // Closes the response whether or not its body was read.
        linkResult?.close()
        return info
    }

    /**
     * Example with domains [a,b,c] and index 0: each failed probe stores domains[index] as
     * curDomain and then raises the index, giving a, b, c and index 3. The next failure shows the
     * error dialog.
     */
    private suspend fun autoLogin() {
        //首次初始化到这里，已经拿到所有域名了，先获取公告更新接口与版本更新接口的有效域名数组（即MainApplication.newNoticeInfo!=null），如果为null则自动循环试其他域名，循环数组到最后则弹框提示等待初始化
        MainApplication.newNoticeInfo = withContext(Dispatchers.IO) {
            getUserApi()
        }
        if (MainApplication.newNoticeInfo == null) {
            if (MainApplication.domainsIndex < MainApplication.domains.size) {
                SPUtils.getInstance().put("curDomain",MainApplication.domains[MainApplication.domainsIndex], false)
                MainApplication.domainsIndex++
                SPUtils.getInstance().put("domainsIndex",MainApplication.domainsIndex)
                // Each retry runs as a new coroutine while the current call returns, so attempts
                // follow one another rather than nesting.
                launch {
                    autoLogin()
                }
            } else {//初始化错误，用户点击按钮后清空缓存并退出
                // The dialog cannot be cancelled, so only OK closes it. OK clears all preferences,
                // including the cached domains, so the next launch fetches from the entrances
                // again.
                val initErrorDialog = AlertDialog.Builder(mActivity!!)
                initErrorDialog.setTitle(R.string.tips)
                initErrorDialog.setMessage(R.string.init_error)
                initErrorDialog.setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                    SPUtils.getInstance().clear()
                    finish()
                }
                initErrorDialog.setCancelable(false)
                initErrorDialog.show()
            }
        } else {
            val cookie = SPUtils.getInstance().getString("cookie_uid", "")
            // Shows the auto-login text only when no cookie_uid is stored.
            if (cookie.isEmpty()) {
                val tvSkip: TextView = findViewById(R.id.tvSkip)
                tvSkip.setText(R.string.auto_logining)
            }
            startActivity(
                Intent(
                    mActivity, if (isSkipToLoginPage) {
                        LoginActivity::class.java
                    } else {
                        AccelerateActivity::class.java
                    }
                )
            )
            // Finishing after the launch keeps the splash screen out of the back stack.
            finish()
        }
    }

    private suspend fun getBaseUrlFormNet() {
        LogUtils.dTag("SplashActivity", "初始化域名开始")
        val tvSkip: TextView = findViewById(R.id.tvSkip)
        tvSkip.setText(R.string.initializing)
        val domains = SPUtils.getInstance().getString("domains", "")
        val domainsIndex = SPUtils.getInstance().getInt("domainsIndex", -1)
        // The cached path needs all three values: a baseUrl, a saved domains JSON, and a
        // domainsIndex other than the -1 default.
        if (baseUrl.isNotEmpty() && domains.isNotEmpty() && domainsIndex != -1) {//如果baseUrl已经缓存了，直接走后边的网络流程
            MainApplication.domainsIndex = domainsIndex
            MainApplication.domains = GsonUtils.getGson()
                .fromJson(domains, object : TypeToken<MutableList<String>>() {}.type)
            // Message 0 starts handler, which in the end calls autoLogin with the restored
            // domains.
            handler.sendEmptyMessage(0)
        } else {
            //urlList 就是完整的有效的（http开头） url list
            val urlListDeferred1 = getBaseUrlFromEntrance("https://entrance-a.example/v2/urls.json")
            val urlListDeferred2 = getBaseUrlFromEntrance("https://entrance-b.example/v2/urls.json")
            val urlListDeferred3 = getBaseUrlFromEntrance("https://entrance-c.example/v2/urls.json")

            // getUrlList is awaited in order, but the fetches are already running in parallel, so
            // the total wait is about as long as the slowest one.
            val domainsList = listOf(
                getUrlList(urlListDeferred1),
                getUrlList(urlListDeferred2),
                getUrlList(urlListDeferred3)
            )
            // Entrances that failed return empty lists and are dropped here.
            val nonEmptyDomainsList = domainsList.filter { it.isNotEmpty() }

            if (nonEmptyDomainsList.isEmpty()) {
                //未初始化成功，且本地没有缓存域名，弹框提示
                if (baseUrl.isEmpty()) {
                    LogUtils.dTag("SplashActivity", "初始化域名失败---并且本地未缓存域名")
                    val initErrorDialog = AlertDialog.Builder(mActivity!!)
                    initErrorDialog.setTitle(R.string.tips)
                    initErrorDialog.setMessage(R.string.init_error)
                    initErrorDialog.setPositiveButton(
                        R.string.ok,
                        SplashActivityFinishListener(this)
                    )
                    initErrorDialog.setCancelable(false)
                    initErrorDialog.show()
                } else {
                    //如果本地缓存了，直接去获取公告
                    LogUtils.dTag("SplashActivity", "初始化域名失败---并且本地缓存域名")
                    // Falls back to the baseUrl already stored when every entrance fails.
                    handler.sendEmptyMessage(0)
                }
            } else {//获取到有效域名了，缓存起来，并且自动登录一次
                MainApplication.domainsIndex = 0
                MainApplication.domains.clear()
                // One whole entrance list is chosen, not a merge of all of them. For example, with
                // two non-empty lists and nextInt giving 7, abs(7) % 2 = 1 selects the second
                // list.
                MainApplication.domains.addAll(nonEmptyDomainsList[abs(Random.nextInt()) % nonEmptyDomainsList.size])
                curDomain = MainApplication.domains[MainApplication.domainsIndex]
                // The third argument true writes these keys synchronously before handler starts
                // the login steps.
                SPUtils.getInstance().put("curDomain", curDomain, true)
                SPUtils.getInstance().put("domainsIndex", MainApplication.domainsIndex)
                SPUtils.getInstance().put(
                    "domains", GsonUtils.getGson()
                        .toJson(MainApplication.domains), true
                )
                handler.sendEmptyMessage(0)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        // A missing extra or a null intent both give false.
        isSkipToLoginPage = intent?.getBooleanExtra("skip_to_login_page", false) ?: false
        // 状态栏透明
        BarUtils.transparentStatusBar(this)
        val tvVersion: TextView = findViewById(R.id.tvVersion)
        tvVersion.text="v${AppUtils.getAppVersionName()}"
        if (startImgSwitch && !StringUtils.isEmpty(startImgUrl)) {
            val target = object : ImageLoadingListener {
                override fun onLoadingStarted(img: String?, view: View?) {}
                override fun onLoadingFailed(img: String?, view: View?, reason: FailReason?) {}
                override fun onLoadingCancelled(img: String?, view: View?) {}
                // Replaces the default background with the loaded image and makes it clickable; a
                // failed or cancelled load leaves the default background in place.
                override fun onLoadingComplete(img: String?, view: View?, loadedImage: Bitmap?) {
                    findViewById<ImageView>(R.id.ivStartBg).setImageBitmap(loadedImage)
                    findViewById<RelativeLayout>(R.id.rlDefaultBg).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivStartBg).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.ivStartBg).setOnClickListener(
                        SplashActivityImgLinkListener(this@SplashActivity)
                    )
                }
            }
            val imageLoader = ImageLoader.getInstance()
            imageLoader.loadImage(startImgUrl, mOptions, target)
        }
        // Shows the stored QQ_start text only when it is non-empty.
        val QQ = SPUtils.getInstance().getString("QQ_start", "")
        if (!QQ.isNullOrEmpty()) {
            val tvQQ: TextView = findViewById(R.id.tvQQ)
            tvQQ.text = QQ
        }
    }

    @SuppressLint("SetTextI18n")
    private val handler = object : Handler() {
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (time == 3) {
                LogUtils.dTag("SplashActivity", "-----获取配置config start-----")
                getConfig()
            }
            if (time > 0 && startImgSwitch && !startImgUrl.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvSkip).text = "${time}s"
                time --
                sendEmptyMessageDelayed(0, 1000)
            } else {
                launch {
                    autoLogin()
                }
            }
        }
    }


}
