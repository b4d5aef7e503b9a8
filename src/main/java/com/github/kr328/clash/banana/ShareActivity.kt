/*
 * Shows the user's invite code, total rebate and a list of rebate records fetched from
 * shareInfoUrl, and lets the user share a message. On open, initData calls getShareInfo(false).
 * Its success callback fills the code and message fields, which the copy and share buttons read
 * later. The share button reuses a cached message, or fetches again with isGetShareMsg set to
 * true. After that, showShareDialog copies the message to the clipboard and opens an installed app
 * picked in the dialog.
 */
package com.github.kr328.clash.banana

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.github.kr328.clash.banana.weight.ShareDialog
import com.github.kr328.clash.design.preference.shareInfoUrl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Call
import okhttp3.Response
import java.io.IOException
import java.util.Date

class ShareActivity : BaseBananaActivity() {
    /**
     * Created once and attached in initView; each successful fetch replaces its data with the new
     * rebate records.
     */
    private val shareInfoAdapter = ShareInfoAdapter()

    /**
     * Invite code from the last successful response; it stays empty until then, and the copy
     * button checks for that.
     */
    private var code:String = ""
    /**
     * Share text from the last response; a null or empty value makes the share button request it
     * again.
     */
    private var message:String? = null

    override fun getLayoutId(): Int = R.layout.activity_share

    override fun initView() {
        BarUtils.transparentStatusBar(this)
        findViewById<RecyclerView>(R.id.rvShareInfo).adapter = shareInfoAdapter
    }

    override fun initData() {
        getShareInfo(false)
    }

    fun showShareDialog() {
        // The text goes on the clipboard first so the user can paste it into whichever app the
        // dialog opens, since the apps are only launched and not handed the text.
        ClipboardUtils.copyText(message)
        ToastUtils.showShort("分享内容已复制到剪切板")

        ShareDialog(this) {
            // Each known key launches its package only if installed and otherwise shows a toast;
            // any other key does nothing.
            when (it) {
                "wechat" -> {
                    if (AppUtils.isAppInstalled("com.tencent.mm")) {
                        AppUtils.launchApp("com.tencent.mm")
                    } else {
                        ToastUtils.showShort("微信未安装")
                    }
                }

                "qq" -> {
                    if (AppUtils.isAppInstalled("com.tencent.mobileqq")) {
                        AppUtils.launchApp("com.tencent.mobileqq")
                    } else {
                        ToastUtils.showShort("QQ未安装")
                    }
                }

                "weibo" -> {
                    if (AppUtils.isAppInstalled("com.sina.weibo")) {
                        AppUtils.launchApp("com.sina.weibo")
                    } else {
                        ToastUtils.showShort("微博未安装")
                    }
                }
            }
        }.show()
    }

    /**
     * isGetShareMsg marks a share-button request (true) versus the initial load (false); it
     * decides failure handling and whether the dialog opens on success.
     */
    fun getShareInfo(isGetShareMsg:Boolean) {
        OkHttpUtils.getDataAsynFromNet(shareInfoUrl, object :
            OkHttpUtils.CallbackWithDialog(this@ShareActivity, StringUtils.getString(R.string.loading)) {
            override fun failed( call: Call, e: IOException) {
                super.failed(call, e)
                if (isGetShareMsg) {
                    ToastUtils.showShort("未获取到分享链接，请稍后重试！")
                } else {
                    // A failed initial load closes the screen, while a failed share request leaves
                    // it open.
                    ToastUtils.showShort("获取信息失败，请稍后重试！")
                    finish()
                }
            }

            override fun success(response: Response, json: String) {
                super.success(response, json)

                val jsonObject: JsonObject = JsonParser.parseString(json).asJsonObject

                // The invite code is nested: the top-level "code" member is an object holding its
                // own "code" string.
                code = jsonObject.get("code").asJsonObject.get("code").asString
                val sum = jsonObject.get("paybacks_sum").asDouble
                val paybacks = jsonObject.get("paybacks").asJsonObject.get("data").asJsonArray
                // A non-empty list shows the header and list and hides the empty text; an empty
                // list does the reverse.
                if (paybacks.size() != 0) {
                    findViewById<RelativeLayout>(R.id.rlShareInfo).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rvShareInfo).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvEmptyInfo).visibility = View.GONE

                    shareInfoAdapter.setNewData(
                            paybacks.map { it.asJsonObject }.toMutableList())

                } else {
                    findViewById<RelativeLayout>(R.id.rlShareInfo).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rvShareInfo).visibility = View.GONE
                    findViewById<TextView>(R.id.tvEmptyInfo).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.tvInviteCode).text = "邀请码\n" + code
                // For example, a paybacks_sum of 12.5 shows as "12.5" with the label on the next
                // line.
                findViewById<TextView>(R.id.tvPaybacksSum).text = "$sum\n累计返利"
                message = jsonObject["message"].asString
                // Only share-button requests open the dialog here; the initial load just caches
                // message.
                if (isGetShareMsg) {
                    if (message.isNullOrEmpty()) {
                        ToastUtils.showShort("未获取到分享链接，请稍后重试！")
                    } else {
                        showShareDialog()
                    }
                }
            }

        })
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tvCopyInviateCode).setOnClickListener {
            // code is never null, so this only skips the copy while it is still empty before the
            // first successful load.
            if (!code.isNullOrEmpty()) {
                ClipboardUtils.copyText(code)
                ToastUtils.showShort("邀请码已经复制到剪切板")
            }
        }

        findViewById<ImageView>(R.id.ivShare).setOnClickListener {
            // A cached message avoids a second request; otherwise the fetch opens the dialog
            // itself once the message arrives.
            if (message.isNullOrEmpty()) {
                getShareInfo(true)
            } else {
                showShareDialog()
            }
        }
    }

    /**
     * Binds each raw paybacks entry, reading its id, total and datetime members for one row.
     */
    inner class ShareInfoAdapter : BaseQuickAdapter<JsonObject, BaseViewHolder>
        (R.layout.layout_share_item) {
        override fun convert(helper: BaseViewHolder, item: JsonObject) {
            helper?.setText(R.id.tvId, item!!["id"].asInt.toString())
            helper?.setText(R.id.tvMoney, item!!["total"].asDouble.toString())
            // datetime is passed to Date as milliseconds since the epoch and shown as
            // year-month-day with 24-hour time.
            val dateTime = item!!["datetime"].asLong
            helper?.setText(
                R.id.tvTime,
                TimeUtils.getSafeDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(dateTime))
            )
        }
    }
}
