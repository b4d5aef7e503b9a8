/*
 * Runs the main connection screen. It shows the signed-in user's plan, remaining traffic and
 * chosen node, starts and stops the Clash service, and hosts a side drawer, a check-in countdown
 * and a first-run guide. Data comes in from the UserInfo intent extra and from async OkHttpUtils
 * callbacks. State that must outlive the screen is kept in SPUtils keys: cookie_uid, curNodeName,
 * proxyMode, signTime and isFirstRegister. Child screens return through onActivityResult by
 * request code, where isNeedStartVpn restarts a service that was stopped before leaving. Most
 * actions pass loginBlock first, and service start or stop comes back through onStarted/onStopped
 * into updateClashStatus.
 */
package com.github.kr328.clash.banana

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.model.NewNoticeInfo
import com.github.kr328.clash.banana.model.State
import com.github.kr328.clash.banana.model.UserInfo
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.github.kr328.clash.banana.weight.CustomAdDialog
import com.github.kr328.clash.banana.weight.CustomView
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.design.preference.curDomain
import com.github.kr328.clash.design.preference.getLinkUrl
import com.github.kr328.clash.design.preference.onlineUrl
import com.github.kr328.clash.design.preference.userInfoUrl
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.util.withClash
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bananago.abcvpn.R
import im.crisp.sdk.ui.CrispFragment
import java.io.IOException
import java.text.DecimalFormat
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_accelerate.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response
import zhy.com.highlight.HighLight
import zhy.com.highlight.shape.CircleLightShape
import zhy.com.highlight.shape.RectLightShape

/**
 * Main screen activity. Lifecycle hooks from BaseBananaActivity (getLayoutId, initData, initView,
 * initListener, onStarted, onStopped) feed the view and service state managed below.
 */
class AccelerateActivity : BaseBananaActivity() {
    companion object {
        @JvmField
        val SIGN_TIME: Int = try {
            // Read once, when the companion is first used. A missing notice, checkin or duration,
            // or any exception, gives 60 seconds.
            MainApplication.newNoticeInfo?.checkin?.duration ?: 60
        } catch (e: Exception) {
            60
        }
    }

    /**
     * Taken from the launch intent in initData and read by the traffic checks before any node or
     * purchase action.
     */
    var userInfo: UserInfo? = null
    /**
     * Proxy group name from the user's profile. It is passed to LinesActivity and used when
     * selecting the queried node.
     */
    var defaultProxyGroup: String = ""
    var curNodeName: String = ""
    /**
     * Retries left for getOnlineConfig after a network failure. A success resets it to 3.
     */
    var retryOnlineConfigTime: Int = 3
    /**
     * Retries left in updateNodeInfo when the queried group is empty. It counts down from 3 and is
     * not restored in this class.
     */
    var retryLoadLineTimes = 3
    var isUseHelpClick = false// 点击的是帮助入口，事件需要在滑动菜单关闭之后触发
    /**
     * Set when the service was stopped before opening a child screen, so that request codes 0, 3
     * and 6 click svStart again on return.
     */
    var isNeedStartVpn = false
    /**
     * When true, updateNodeInfo waits 2 s before querying the group.
     */
    var isFirstImportSubFile = false
    /**
     * Set from hide_shop in initView. It also stops showSideMemu from filling the purchase area.
     */
    var isHidePurchase = false

    @SuppressLint("HandlerLeak")
    var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // signTime>0 倒计时，否则重置签到按钮
            if (signTime > 0) {
                // Postfix decrement shows the current value and then lowers it. Starting from 60,
                // the label reads 60s, 59s and so on down to 1s, one message per second.
                tvSign.text = "${StringUtils.getString(R.string.sign)} (${signTime--}s)"
                sendEmptyMessageDelayed(0, 1000)
            } else {
                // At 0 the button is re-enabled and the counter is put back to SIGN_TIME, so the
                // next check-in starts a full countdown.
                signTime = SIGN_TIME
                tvSign.text = StringUtils.getString(R.string.sign)
                tvSign.isEnabled = true
            }

            // Saved on every tick so that initData can resume a countdown after the activity is
            // recreated.
            SPUtils.getInstance().put("signTime", signTime)
        }
    }
    /**
     * Declared after handler. handleMessage only reads it when a message arrives, so the
     * initialisation order does not matter.
     */
    var signTime = SIGN_TIME

    override fun getLayoutId() = run {
        // Side effect: the status bar is made transparent before the layout id is returned.
        BarUtils.transparentStatusBar(this)
        R.layout.activity_accelerate
    }

    override fun initData() {
        userInfo = intent.getSerializableExtra("userInfo") as? UserInfo
        defaultProxyGroup = userInfo?.defaultProxy.toString()
        // Called with false, so the profile update it may launch does not take the withClashMode
        // path.
        updateUserInfo(false)
        OkHttpUtils.getDataAsynFromNet(
            getLinkUrl("/api/v2/public"),
            NoticeCallback(this)
        )

        updateClashStatus()
        getOnlineConfig()

        // -1 means nothing was saved.
        val storedSignTime = SPUtils.getInstance().getInt("signTime", -1)
        // A countdown resumes only for saved values above 3 that differ from a full SIGN_TIME. A
        // saved 45 restarts the ticks from 45, while 3 or less, or exactly SIGN_TIME, leaves the
        // button enabled.
        if (storedSignTime > 3) {
            if (storedSignTime != SIGN_TIME) {
                signTime = storedSignTime
                tvSign.isEnabled = false
                handler.sendEmptyMessage(0)
            }
        }
    }

    override fun initView() {
        // proxyMode 0 means rule mode and any other value means global mode, the same split
        // updateProxyMode uses.
        if (SPUtils.getInstance().getInt("proxyMode", 0) == 0) {
            tvProxyMode.text =
                "${StringUtils.getString(R.string.global_proxy_mode_title)}  ${StringUtils.getString(
                    R.string.rule_mode
                )}"
        } else {
            tvProxyMode.text =
                "${StringUtils.getString(R.string.global_proxy_mode_title)}  ${StringUtils.getString(
                    R.string.global_mode
                )}"
        }
        tvVersion.text = "v${AppUtils.getAppVersionName()}"

        // Both version lists below act only when they are non-empty. An empty list leaves the
        // views as inflated.
        MainApplication.newNoticeInfo?.let { newNoticeInfo ->
            newNoticeInfo.hide_shop?.let {
                if (it.isNotEmpty()) {
                    // The current version code is in hide_shop. INVISIBLE keeps the package and
                    // share icons' space while GONE collapses the flexible menu area.
                    if (it.contains(AppUtils.getAppVersionCode())) {
                        isHidePurchase = true
                        tvPackage.visibility = View.INVISIBLE
                        ivShare.visibility = View.INVISIBLE
                        llFlexible.visibility = View.GONE
                    } else {
                        isHidePurchase = false
                        tvPackage.visibility = View.VISIBLE
                        ivShare.visibility = View.VISIBLE
                        llFlexible.visibility = View.VISIBLE
                    }
                }
            }

            newNoticeInfo.checkin.skip_versions?.let {
                if (it.isNotEmpty()) {
                    // Versions listed in skip_versions hide the check-in button.
                    if (it.contains(
                            AppUtils.getAppVersionCode()
                        )
                    ) {
                        tvSign.visibility = View.INVISIBLE
                    } else {
                        tvSign.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun initListener() {
        // The second argument selects which support action the listener performs.
        tvCustomService.setOnClickListener(AccelerateSupportClickListener(this, 0))

        ivAvatar.let {
            it.setOnClickListener { onPersonalCenterClick(it) }
            it.setOnLongClickListener {
                // A long press on the avatar turns admin mode off and shows a toast.
                SPUtils.getInstance().put("adminMode", false)
                ToastUtils.showShort("普通模式")
                true
            }
        }
        ivMenu.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START, true) }
        // 启动/停止
        svStart.setOnClickListener { view ->
            if (loginBlock()) return@setOnClickListener

            if (userInfo?.isResidualTraffic() == true) {
                if (clashRunning) {
                    canceLoading()
                    curNodeName = "-1"
                    stopClashService()
                    return@setOnClickListener
                }

                curNodeName = SPUtils.getInstance().getString("curNodeName",StringUtils.getString(R.string.pleace_select_node)) ?: StringUtils.getString(R.string.pleace_select_node)
                if (curNodeName == StringUtils.getString(R.string.pleace_select_node)) {
                    showToast(R.string.tips_msg_no_lines)
                } else {
                    val intent = startClashService()
                    if (intent != null) {
                        mActivity.startActivityForResult(intent, 1)
                    }
                }
            } else {
                val builder = AlertDialog.Builder(mActivity)
                builder.setTitle(R.string.tips)
                builder.setMessage(R.string.dialog_no_traffic)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.go_buy) { _, _ ->
                    onBuyClick(view)
                }
                builder.setNegativeButton(R.string.cancel) { _, _ ->
                }
                builder.show()
            }
        }
        // Installed after the lambda above. A view holds one click listener, so this one is what
        // runs on a click.
        svStart.setOnClickListener(AccelerateStartClickListener(this))
        tvConnect.setOnClickListener { }
        tvCheckUpdate.setOnClickListener(AccelerateMultiClickListener(this, 0))
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                // Runs the guide only when the drawer closed because of onHelpClick.
                // isFirstRegister is set first because showGuid shows nothing without it.
                if (isUseHelpClick) {
                    isUseHelpClick = false
                    SPUtils.getInstance().put("isFirstRegister", true)
                    showGuid()
                }
            }

            override fun onDrawerOpened(drawerView: View) {
                try {
                    // The side menu is built the first time the drawer opens. Errors while parsing
                    // the nav config are swallowed here.
                    showSideMemu()
                } catch (e: Exception) {
                }
            }
        })
    }

    fun getOnlineConfig() {
        val cookie_uid = SPUtils.getInstance().getString("cookie_uid", "") ?: ""
        // Without a login cookie no request is made.
        if (cookie_uid.isEmpty()) return

        MainApplication.config?.let {
            it["online"]?.let {
                it.asJsonObject["enable"]?.asBoolean
            }
        }

        OkHttpUtils.getDataAsynFromNet(
            onlineUrl,
            object : OkHttpUtils.MyNetCallImpl(mActivity) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    // The postfix check allows three retries from a count of 3, after the 3, 2 and
                    // 1 checks. At 0 it stops.
                    if (retryOnlineConfigTime-- > 0) getOnlineConfig()
                }

                override fun success(response: Response, s: String) {
                    super.success(response, s)
                    try {
                        val json = JsonParser.parseString(s).asJsonObject
                        if (json["code"].asInt == 200) {
                            // Only a code of 200 replaces the shared online data. Parse errors are
                            // logged and the old value stays.
                            MainApplication.online = json["data"].asJsonObject
                        }
                    } catch (e: Exception) {
                        LogUtils.dTag("AccelerateActivity", "get online config: ${e}")
                    }
                    retryOnlineConfigTime = 3
                }
            })
    }

    /**
     * 更新代理模式
     */
    private suspend fun updateProxyMode() {
        // Called after ProxyModeActivity returns OK. It updates the label and pushes the matching
        // tunnel mode to the running core.
        val mode = SPUtils.getInstance().getInt("proxyMode", 0)
        val newMode: TunnelState.Mode
        tvProxyMode.text = if (mode == 0) {
            newMode = TunnelState.Mode.Rule
            "${StringUtils.getString(R.string.global_proxy_mode_title)}  ${StringUtils.getString(
                R.string.rule_mode
            )}"
        } else {
            newMode = TunnelState.Mode.Global
            "${StringUtils.getString(R.string.global_proxy_mode_title)}  ${StringUtils.getString(
                R.string.global_mode
            )}"
        }

        // Applies the mode through the Clash connection held by withClash.
        withClash {
            ChangeProxyModeBlock(newMode)(this)
        }

        LogUtils.dTag("AccelerateActivity", "更新代理模式：mode = ${newMode.name}")
    }

    /**
     * 点击节点
     */
    fun onLineClick(view: View) {
        if (loginBlock()) return
        if (userInfo?.isResidualTraffic() == true) {
            if (clashRunning) {
                isNeedStartVpn = true
                stopClashService()
            } else {
                isNeedStartVpn = false
            }
            startActivityForResult(Intent(mActivity, LinesActivity::class.java).apply {
                putExtra("defaultProxyGroup", defaultProxyGroup)
            }, 0)
        } else {
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle(R.string.tips)
            builder.setMessage(R.string.dialog_no_traffic)
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.go_buy) { _, _ ->
                onBuyClick(view)
            }
            builder.setNegativeButton(R.string.cancel) { _, _ ->
            }
            builder.show()
        }
    }

    /**
     * 帮助入口
     */
    fun onHelpClick(view: View) {
        isUseHelpClick = true
        // Closes without animation. The guide itself starts in onDrawerClosed because
        // isUseHelpClick is set.
        drawerLayout.closeDrawer(GravityCompat.START, false)
    }

    /**
     * 扩充分享按钮
     */
    fun onShareClick(view: View) {
        if (loginBlock()) return
        // Request 6 comes back to the 3/6 branch of onActivityResult.
        startActivityForResult(Intent(mActivity, ShareActivity::class.java), 6)
    }

    /**
     * 消息按钮
     */
    fun onMessageClick(view: View) {
        if (loginBlock()) return
        startActivity(Intent(mActivity, BrowserActivity::class.java).apply {
            putExtra("url", curDomain + "/user/shop")
        })
    }

    /**
     * Starts a check-in. With both an ad image and url configured the request goes through
     * CustomAdDialog, otherwise it is sent at once.
     */
    fun onSignClick(view: View) {
        if (loginBlock()) return
        if (MainApplication.newNoticeInfo?.checkin?.image?.isNotEmpty() == true
            && MainApplication.newNoticeInfo?.checkin?.url?.isNotEmpty() == true
        ) {
            val dialog = CustomAdDialog(
                this,
                MainApplication.newNoticeInfo?.checkin?.image,
                MainApplication.newNoticeInfo?.checkin?.url
            ) {
                OkHttpUtils.getDataAsynFromNet(
                    getLinkUrl("/user/apicheckin"),
                    AccelerateActivitySignCallback(this)
                )
            }
            // The check-in request fires only from the dialog's callback.
            dialog.showPopupWindow()

        } else {
            OkHttpUtils.getDataAsynFromNet(
                getLinkUrl("/user/apicheckin"),
                AccelerateActivitySignCallback(this)
            )
        }
        // The button is locked and the countdown starts at once, in both branches, before the
        // request answers.
        tvSign.isEnabled = false
        handler.sendEmptyMessage(0)
    }

    /**
     * One decimal place with at least one integer digit. 3.14159 gives 3.1 and 1536.0 / 1024 gives
     * 1.5.
     */
    fun formatDouble(f: Double): String {
        val format = DecimalFormat("##0.0")
        return format.format(f)
    }

    fun canceLoading() {
        svStart.speedAnimator?.cancel()
    }

    fun closeSidebar() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, false)
        }
    }

    /**
     * Builds drawer entries from the config's nav array.
     */
    private fun showSideMemu() {
        // Runs only while llFlexible is empty, so opening the drawer again does not add
        // duplicates. It never runs while purchases are hidden.
        if (llFlexible.childCount == 0 && !isHidePurchase) {
            MainApplication.config?.let {
                (it["nav"] as JsonArray?)?.let {
                    if (it.size() > 0) {
                        llFlexible.visibility = View.VISIBLE
                        it.forEach {
                            val item = it.asJsonObject
                            val desc = item["desc"]?.asString ?: ""
                            val link = item["link"]?.asString ?: ""
                            if (desc.isNotEmpty() && link.isNotEmpty()) {
                                // Absolute http(s) links are used as given. Other links are
                                // treated as site paths and resolved through getLinkUrl.
                                val view = if (link.startsWith("http://") || link.startsWith("https://")) {
                                    CustomView(mActivity, desc, link) {
                                        AccelerateActivityOpenLink(this, link)()
                                    }
                                } else {
                                    CustomView(mActivity, desc, getLinkUrl(link)) {
                                        AccelerateActivityOpenCategoryLink(this, link)()
                                    }
                                }
                                llFlexible.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                            }
                        }
                    } else {
                        // An empty nav array collapses the area.
                        llFlexible.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * 按钮 - 网站指南
     */
    fun onWebsiteGuideClick(view: View) {
        if (loginBlock()) return
        var url = "https://guide.service.example"
        MainApplication.config?.let {
            (it["nav"] as JsonArray?)?.let {
                if (it.size() > 0) {
                    it.forEach {
                        val item = it.asJsonObject
                        val desc = item["desc"]?.asString ?: ""
                        val link = item["link"]?.asString ?: ""
                        if (desc.isNotEmpty() && link.isNotEmpty()) {
                            if (desc == "推荐网站") {
                                // Every matching entry overwrites url, so the last match in the
                                // array wins.
                                url = link
                            }
                        }
                    }
                }
            }
        }

        ActivityUtils.startActivity(Bundle().apply {
            putString("url", url)
        }, BrowserActivity::class.java)
    }

    /**
     * 点击 - 个人中心
     */
    fun onPersonalCenterClick(view: View) {
        if (loginBlock()) return
        startActivityForResult(
            Intent(mActivity, BrowserActivity::class.java).apply {
                // Request 3 returns to the 3/6 branch, which restarts the service only if it was
                // stopped here.
                putExtra("url", userInfoUrl)
            }, 3
        )
    }

    /**
     * 点击 - 套餐
     */
    fun onBuyClick(view: View) {
        if (loginBlock()) return
        if (clashRunning) {
            isNeedStartVpn = true
            stopClashService()
        } else {
            isNeedStartVpn = false
        }
        startActivityForResult(Intent(mActivity, PayActivity::class.java), 3)
    }

    /**
     * 点击退出
     */
    fun onExitClick(view: View) {
        if (SPUtils.getInstance().getString("cookie_uid", "").isNotEmpty()) {
            if (clashRunning) {
                // Clicking the start view lets its listener handle the running service before the
                // stored settings are wiped.
                svStart.performClick()
            }
            StatusProvider.serviceRunning = false
            // Clears every SPUtils key, including curNodeName, proxyMode and signTime.
            SPUtils.getInstance().clear()
            ActivityUtils.finishAllActivities()
            // Relaunches the splash screen with skip_to_login_page set, after all activities have
            // been finished.
            Bundle().apply {
                putBoolean("skip_to_login_page", true)
            }.run { ActivityUtils.startActivity(this, SplashActivity::class.java) }
        } else {
            finish()
            ActivityUtils.startActivity(LoginActivity::class.java)
        }
    }

    /**
     * 点击 代理模式
     */
    fun onProxyModeClick(view: View) {
        if (loginBlock()) return
        startActivityForResult(Intent(mActivity, ProxyModeActivity::class.java), 4)
        drawerLayout.closeDrawer(GravityCompat.START, true)
    }

    /**
     * Returns true, after showing a login prompt, when cookie_uid is empty. Callers return early
     * on true. OK finishes this screen and opens LoginActivity.
     */
    fun loginBlock(): Boolean {
        val cookie_uid = SPUtils.getInstance().getString("cookie_uid", "") ?: ""
        if (cookie_uid.isEmpty()) {
            AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.tips))
                setMessage(getString(R.string.login_hit))
                setCancelable(false)
                setNegativeButton(R.string.cancel, null)
                setPositiveButton(R.string.ok) { dialog, which ->
                    finish()
                    ActivityUtils.startActivity(LoginActivity::class.java)
                }
            }.show()
        } else {
            return false
        }
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Called on every focus change. showGuid shows nothing unless isFirstRegister is true.
        showGuid()
    }

    /**
     * Requests the public info. needToast chooses the loading text and is passed to the callback,
     * which can decide whether an up-to-date result is announced.
     */
    fun checkUpdate(needToast: Boolean) {
        OkHttpUtils.getDataAsynFromNet(getLinkUrl("/api/v2/public"),
            CheckUpdateCallback(
                needToast,
                this,
                mActivity,
                if (needToast) "检查更新..." else "Loading..."
            )
        )
    }

    /**
     * Shows the node name and picks a flag icon from the first known place name found in it.
     */
    fun setCurLineName(curNodeName: String) {
        tvCurLine.text = curNodeName

        //可自行扩充
        val regex = Pattern.compile("(美国|香港|新加|日本|回国|中国|台湾|菲律|俄罗|韩国|德国|英国|法国|越南|印度|印尼|澳门|马来|荷兰|罗马|澳大)")
        val key2IconMap = mapOf(
            "美国" to R.drawable.us,
            "香港" to R.drawable.hk,
            "新加" to R.drawable.sg,
            "日本" to R.drawable.jp,
            "回国" to R.drawable.cn,
            "中国" to R.drawable.cn,
            "台湾" to R.drawable.tw,
            "菲律" to R.drawable.ph,
            "俄罗" to R.drawable.ru,
            "韩国" to R.drawable.kr,
            "德国" to R.drawable.de,
            "英国" to R.drawable.gb,
            "法国" to R.drawable.fr,
            "越南" to R.drawable.vn,
            "印度" to R.drawable.in_,
            "印尼" to R.drawable.id,
            "澳门" to R.drawable.mo,
            "马来" to R.drawable.my,
            "荷兰" to R.drawable.nl,
            "罗马" to R.drawable.ro,
            "澳大" to R.drawable.au,
        )

        // find() returns the earliest match. "香港 01" yields key 香港 and R.drawable.hk.
        val matcher = regex.matcher(curNodeName)
        var key = ""
        if (matcher.find()) {
            key = matcher.group()
        }
        // No match leaves key empty, which is not in the map, so the launcher icon is used. A
        // regex alternative added without a map entry also falls back here.
        var drawable = R.mipmap.ic_launcher
        if (key2IconMap.contains(key)) {
            drawable = key2IconMap[key] ?: R.mipmap.ic_launcher
        }
        ivLine.setImageResource(drawable)
    }

    /**
     * Shows the highlight guide once each time isFirstRegister is set. The flag is cleared first
     * so later focus changes do not replay it.
     */
    fun showGuid() {
        try {
            if (SPUtils.getInstance().getBoolean("isFirstRegister", false)) {
                SPUtils.getInstance().put("isFirstRegister", false)

                var isEnd = false

                val highLight = HighLight(mActivity)
                    .autoRemove(false)
                    .enableNext()
                    .intercept(true)
                // Each click moves on; the menu step opens the drawer, the help step closes it and
                // the click after the last step removes the overlay.
                val menuStep = Ref.BooleanRef()
                // Both boxes are passed to the click listener and to the next listener, so each
                // sees the other's changes.
                val helpStep = Ref.BooleanRef()
                highLight.setClickCallback(AccelerateGuideClickListener(menuStep, this, helpStep, highLight))
                highLight
                    .addHighLight(
                        svStart, R.layout.guide_speed1, GuideCenteredBelow(),
                        CircleLightShape()
                    )
                    .addHighLight(
                        llLine,
                        R.layout.guide_speed2,
                        GuideCenteredBelowB(),
                        RectLightShape(ConvertUtils.dp2px(20f), ConvertUtils.dp2px(20f))
                    )
                    .addHighLight(
                        tvSign,
                        R.layout.guide_speed_3,
                        GuideCenteredAbove(),
                        RectLightShape(ConvertUtils.dp2px(30f), ConvertUtils.dp2px(30f))
                    )
                    .apply {
                        // Steps for tvPackage and ivShare are added only when those views are
                        // visible, so hidden purchase controls get no step.
                        if (tvPackage.visibility == View.VISIBLE)
                            addHighLight(
                                tvPackage,
                                R.layout.guide_speed_4,
                                GuideCenteredAboveB(),
                                RectLightShape(ConvertUtils.dp2px(30f), ConvertUtils.dp2px(30f))
                            )
                    }
                    .addHighLight(
                        tvWebsiteGuide,
                        R.layout.guide_speed_5,
                        GuideCenteredBelowC(),
                        RectLightShape(ConvertUtils.dp2px(30f), ConvertUtils.dp2px(30f))
                    )

                    .apply {
                        if (ivShare.visibility == View.VISIBLE)
                            addHighLight(
                                ivShare,
                                R.layout.guide_click_2,
                                GuideRightMargin(),
                                CircleLightShape()
                            )
                    }
                    .addHighLight(ivMenu, R.layout.guide_click_3, GuideLeftMargin(), CircleLightShape())
                    .addHighLight(tvProxyMode, R.layout.guide_click_4, GuideLeftHalf(), RectLightShape())
                    .addHighLight(tvUserHelp, R.layout.guide_click_5, GuideLeftHalfB(), RectLightShape())
                    .setOnNextCallback(AccelerateGuideNextListener(this, menuStep, helpStep))
                    .setOnNextCallback { _, view, _ ->
                        // The controls are disabled on the first next-callback, since isEnd is
                        // then set, and enabled again at the last step, the help entry.
                        val isLast = view == tvUserHelp
                        if (!isEnd || isLast) {
                            svStart.isEnabled = isLast
                            llLine.isEnabled = isLast
                            tvPackage.isEnabled = isLast
                            tvWebsiteGuide.isEnabled = isLast
                            ivMenu.isEnabled = isLast
                            ivShare.isEnabled = isLast
                            tvSign.isEnabled = isLast
                            tvProxyMode.isEnabled = isLast
                            tvUserHelp.isEnabled = true
                        }
                        isEnd = true
                    }
                    .show()

            }
        } catch (e: Exception) {
        }
    }

    /**
     * Offers an update when the server version code is higher than the installed one. With
     * noCheck, an up-to-date result shows a toast.
     */
    fun showUpdateDialog(info: NewNoticeInfo, noCheck: Boolean) {
        // Callbacks can arrive after the activity starts finishing, and a dialog must not be shown
        // then.
        if (mActivity.isFinishing) {
            return
        }
        val localVersion = AppUtils.getAppVersionCode()
        val version = info.release.version
        var changelog = info.release.changelog
        val download = info.release.download
        if (StringUtils.isEmpty(changelog)) {
            // An empty changelog is replaced by the default update text.
            changelog = StringUtils.getString(R.string.update_description)
        }
        if (localVersion < version) {
            AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.update_hit))
                // The changelog is rendered as HTML.
                setMessage(Html.fromHtml(changelog))
                setCancelable(false)
                setNegativeButton(R.string.cancel) { _, _ ->
                }
                setPositiveButton(R.string.ok, DownloadClickListener(this@AccelerateActivity, download, version))
            }.create().show()
        } else {
            if (noCheck) ToastUtils.showShort("已经是最新版本了！")
        }
    }

    /**
     * Redraws the start view and status text from clashRunning. onStarted and onStopped call it
     * after service changes.
     */
    fun updateClashStatus() {
        if (clashRunning) {
            svStart.finish()

            tvVpnStatus.setText(R.string.connected)
            tvVpnStatus.setTextColor(Color.parseColor("#9A74FF"))

            // In global mode the Global tunnel mode is pushed again each time the service is seen
            // running.
            if (SPUtils.getInstance().getInt("proxyMode", 0) == 1) {
                launch {
                    setGlobalProxyMode()
                }
            }
        } else {
            svStart.apply {
                // Resets the start view's animation state by hand. postInvalidate can be called
                // from any thread.
                if (mIsRunning) {
                    mIsRunning = false
                }
                mCircleList.clear()
                currentStatus = State.STOPPED
                onStatusChangeListener?.onStatusChange()
                postInvalidate()
            }

            tvVpnStatus.setText(R.string.not_connect)
            tvVpnStatus.setTextColor(Color.parseColor("#72839E"))
        }
     }

    override fun onStarted() {
        updateClashStatus()
    }

    override fun onStopped(cause: String?) {
        updateClashStatus()
    }

    private suspend fun setGlobalProxyMode() {
        withClash {
            ChangeProxyModeBlock(TunnelState.Mode.Global)(this)
        }
    }

    override fun onStop() {
        super.onStop()

        // Global mode is pushed again when the screen leaves the foreground, but only while the
        // service runs.
        if (SPUtils.getInstance().getInt("proxyMode", 0) == 1 && clashRunning) {
            launch {
                setGlobalProxyMode()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending countdown ticks so the handler does not update views after destruction.
        handler.removeMessages(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes: 1 is the intent from startClashService, 0 the node list, 4 proxy mode,
        // and 3 and 6 pay, personal center and share.
        when (requestCode) {
            1 -> {
                if (resultCode == RESULT_OK) {
                    // A RESULT_OK for request 1 calls startClashService again.
                    startClashService()
                } else {
                    ToastUtils.showShort(R.string.unable_to_start_vpn)
                }
            }
            0 -> {
                // Restarts a service that onLineClick stopped, whether or not a node was picked.
                if (isNeedStartVpn) {
                    isNeedStartVpn = false
                    svStart.performClick()
                }

                if (resultCode == RESULT_OK) {
                    // A RESULT_OK without the extra stores an empty node name.
                    curNodeName = data?.getStringExtra("curNodeName") ?: ""
                    setCurLineName(curNodeName)
                    SPUtils.getInstance().put("curNodeName", curNodeName, true)
                }
            }
            4 -> if (resultCode == RESULT_OK) {
                launch {
                    updateProxyMode()
                }
            }

            3, 6 -> {
                if (isNeedStartVpn) {
                    isNeedStartVpn = false
                    svStart.performClick()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }


    /**
     * Reads the default proxy group from the running core and records its current node. An empty
     * result is retried up to three times at 1.5 s intervals.
     */
    suspend fun updateNodeInfo(logTag: String?) {
        LogUtils.dTag("AccelerateActivity", "开始获取节点信息${logTag}")
        if (isFirstImportSubFile) {
            LogUtils.dTag("AccelerateActivity", "第一次导入配置文件，延迟2s后查询节点")
            delay(2000)
        }
        var group = withClash {
            this@AccelerateActivity.queryDefaultProxyGroup(this)
        }
        // Empty means no current node or no proxies in the group.
        if (group.now.isEmpty() || group.proxies.size <= 0) {
            LogUtils.dTag("AccelerateActivity", "获取节点信息为空，开始重试")
            // From 3 down to 1, each case lowers the counter, waits and calls itself, giving three
            // retries. At 0 the no-lines snackbar shows at once.
            when (retryLoadLineTimes) {
                3 -> {
                    LogUtils.dTag("AccelerateActivity", "获取节点信息为空，等待1.5s 开始第一次重试")
                    retryLoadLineTimes--
                    delay(1500)
                    updateNodeInfo("延迟1.5s 重试")
                }
                2 -> {
                    LogUtils.dTag("AccelerateActivity", "获取节点信息为空，等待1.5s 开始第二次重试")
                    retryLoadLineTimes--
                    delay(1500)
                    updateNodeInfo("延迟1.5s 重试")
                }
                1 -> {
                    LogUtils.dTag("AccelerateActivity", "获取节点信息为空,开始第二次重试，更新节点")
                    retryLoadLineTimes--
                    delay(1500)
                    updateNodeInfo("延迟1.5s 重试")
                }
                else -> {
                    showSnackbarException(StringUtils.getString(R.string.no_lines_msg), null)
                }
            }
            return
        }

        LogUtils.dTag("AccelerateActivity", "节点信息$group")

        // Stored with commit true so the node name is saved right away for onResume and the start
        // listener.
        curNodeName = group.now
        setCurLineName(curNodeName)
        SPUtils.getInstance().put("curNodeName", curNodeName, true)
        setGroupSelected(defaultProxyGroup, group.now)
    }

    /**
     * 更新用户信息
     */
    @SuppressLint("SetTextI18n")
    fun updateUserInfo(withClashMode: Boolean) {
        // Fills the profile views from userInfo. It does nothing when userInfo is null.
        userInfo?.let {
            Log.d("AccelerateActivity", "updateUserInfo: $userInfo")
            // Two push commands carrying true_name and username are added to CrispFragment.b.
            CrispFragment.b.add("window.\$crisp.push([\"set\", \"user:email\", [\"${it.true_name}\"]])")
            CrispFragment.b.add("window.\$crisp.push([\"set\", \"user:nickname\", [\"${it.username}\"]])")

            defaultProxyGroup = it.defaultProxy

            tvUsername.text = "${StringUtils.getString(R.string.username)}: ${it.true_name}"

            //"2088-08-08 00:00:00"
            val times = it.class_expire.split(" ")
            // "2088-08-08 00:00:00" splits into two parts and only the date is shown. Any other
            // shape is shown whole.
            if (times.size == 2) {
                tvExpireTime.text =
                    "${StringUtils.getString(R.string.expire_time)}\n${times[0]}"
                tvExpireTimeLeft.text =
                    "${StringUtils.getString(R.string.expire_time)}: ${times[0]}"
            } else {
                tvExpireTime.text =
                    "${StringUtils.getString(R.string.expire_time)}\n${it.class_expire}"
                tvExpireTimeLeft.text =
                    "${StringUtils.getString(R.string.expire_time)}: ${it.class_expire}"
            }

            // Looks up "l" followed by classX, so classX 2 reads levelDesc.l2. A missing entry
            // gives the number, and a null config leaves null for the fallback below.
            val levelDesc = MainApplication.config?.let { config ->
                (config["levelDesc"] as JsonObject?)?.get("l" + it.classX)?.asString
                    ?: it.classX.toString()
            }

            tvClass.text = "${StringUtils.getString(R.string.member_level)}: ${levelDesc ?: it.classX.toString()}"

            // Remaining bytes in MiB, or 0.0 with no traffic data. 5 GiB total with 1 GiB used
            // gives 4096.0, which is shown as 4.0GB.
            val traffic = it.traffic?.let { t -> (t.total - t.used) / 1024.0 / 1024 } ?: 0.0

            // Below 1024 MiB the value stays in MB, so 512.0 shows as 512.0MB.
            if (traffic < 1024) {
                tvTraffic.text =
                    "${StringUtils.getString(R.string.acclerate_traffic)}\n${formatDouble(traffic)}MB"
                tvTrafficLeft.text =
                    "${StringUtils.getString(R.string.acclerate_traffic)}: ${formatDouble(traffic)}MB"
            } else {
                tvTraffic.text =
                    "${StringUtils.getString(R.string.acclerate_traffic)}\n${formatDouble(traffic / 1024)}GB"
                tvTrafficLeft.text =
                    "${StringUtils.getString(R.string.acclerate_traffic)}: ${formatDouble(traffic / 1024)}GB"
            }

            //判断可用流量
            if (!(it.isResidualTraffic())) {
                val builder = AlertDialog.Builder(mActivity)
                builder.setTitle(R.string.tips)
                builder.setMessage(R.string.dialog_no_traffic)
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.go_buy) { _, _ ->
                    onBuyClick(tvPackage)
                }
                builder.setNegativeButton(R.string.cancel) { _, _ ->
                }
                builder.show()
            }
            //更新
            if (it.pc_sub.isNotEmpty()) {
                val url = it.pc_sub
                launch { UpdateProfileBlock(url, this@AccelerateActivity, withClashMode)() }
            }

        }
    }

    /**
     * Back sends the user to the home screen instead of finishing this activity.
     */
    override fun onBackPressed() {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }

    override fun onResume() {
        super.onResume()
        // The user info is refreshed on every resume when logged in. The callback is given this
        // activity and mActivity.
        val callback = UserInfoCallback(this, null, mActivity)

        if (SPUtils.getInstance().getString("cookie_uid", "").isNotEmpty()) {
            OkHttpUtils.getDataAsynFromNet(
                userInfoUrl,
                callback
            )
        }
        // Falls back to the placeholder text, which the start flow compares against to detect that
        // no node was chosen.
        curNodeName = SPUtils.getInstance().getString("curNodeName", StringUtils.getString(R.string.pleace_select_node)) ?: StringUtils.getString(R.string.pleace_select_node)
        setCurLineName(curNodeName)
    }
}
