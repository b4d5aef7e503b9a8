/*
 * Handles the notice request made at startup. A successful reply is parsed and cached app-wide. If
 * it has announcement text, a date-keyed preference decides whether to show an HTML notice popup
 * first or go straight to the update dialog. An announcement-free notice also goes straight to the
 * update dialog. Network failures and non-success replies are ignored silently.
 */
package com.github.kr328.clash.banana

import android.text.Html

import androidx.appcompat.app.AlertDialog

import com.bananago.abcvpn.R
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.model.NewNoticeInfo
import com.github.kr328.clash.banana.utils.OkHttpUtils

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.Call
import okhttp3.Response

class NoticeCallback(private val activity: AccelerateActivity) : OkHttpUtils.MyNetCall {

    override fun failed(call: Call, e: IOException) {

    }

    override fun success(response: Response, text: String) {
        if (response?.isSuccessful == true) {
            // 获取并缓存新公告
            MainApplication.newNoticeInfo = GsonUtils.getGson().fromJson(text, NewNoticeInfo::class.java)?.also {
                // 处理公告
                if (!StringUtils.isEmpty(it.announce)) {
                    // 公告文本
                    val announce = it.announce ?: ""
                    // If the activity is finishing, nothing is shown at all, neither the notice
                    // nor the update dialog.
                    if (!activity.mActivity.isFinishing) {
                        // 年月日
                        Date(System.currentTimeMillis()).apply {
                            // The key is the local calendar day, so a no-remind choice lasts only
                            // until the date changes.
                            val date: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(this)
                            // 当天未选择不再提醒
                            if (SPUtils.getInstance().getBoolean(date, true)) {
                                // 标题
                                var title: String = ""
                                // The title starts empty, so the notice string is what gets used.
                                if (StringUtils.isEmpty(title)) {
                                    title = activity.getString(R.string.notice)
                                }
                                // 构建公告提示弹窗
                                AlertDialog.Builder(activity).apply {
                                    setTitle(title)
                                    // The announcement is rendered as HTML markup.
                                    setMessage(Html.fromHtml(announce))
                                    // The popup can't be cancelled, so a button must be pressed.
                                    // Only the OK button goes on to the update dialog; no-remind
                                    // just records the day.
                                    setCancelable(false)
                                    setNegativeButton(R.string.no_long_remind, NoRemindListener(date))
                                    setPositiveButton(R.string.ok, NoticeClickListener(activity, it))
                                }.create().show()
                            } else {
                                // If today was muted, the popup is skipped and the update dialog
                                // follows directly.
                                activity.showUpdateDialog(it, false)
                            }
                        }
                    }
                } else {
                    // Passes false here, while the explicit check in CheckUpdateCallback passes
                    // true.
                    activity.showUpdateDialog(it, false)
                }
            }
        }
    }
}
