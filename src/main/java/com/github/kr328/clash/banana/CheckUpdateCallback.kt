/*
 * Handles the reply to a request sent with a progress dialog. On success it parses the notice info
 * and caches it app-wide. It then either shows the update dialog or opens the support page in the
 * in-app browser. Failures and non-success replies show a network-error toast.
 */
package com.github.kr328.clash.banana

import android.os.Bundle

import com.bananago.abcvpn.R
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.model.NewNoticeInfo
import com.github.kr328.clash.banana.utils.OkHttpUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

class CheckUpdateCallback(
    private val isCheckUpdate: Boolean,
    private val activity: AccelerateActivity,
    baseActivity: BaseBananaActivity,
    message: String) : OkHttpUtils.CallbackWithDialog(baseActivity, message) {

    override fun failed(call: Call, e: IOException) {
        super.failed(call, e)
        ToastUtils.showShort(R.string.network_error)
    }

    override fun success(response: Response, text: String) {
        super.success(response, text)
        // A non-2xx reply falls through to the toast below.
        if (response?.isSuccessful == true) {
            // A null parse result skips both branches and leaves the cached notice null.
            MainApplication.newNoticeInfo = GsonUtils.getGson().fromJson(text, NewNoticeInfo::class.java)?.also {
                if (isCheckUpdate) {
                    activity.showUpdateDialog(it, true)
                } else {
                    ActivityUtils.startActivity(Bundle().apply {
                        // A missing support link is passed on as an empty url.
                        putString("url", it.support ?: "")
                    }, BrowserActivity::class.java)
                }
            }
        } else {
            ToastUtils.showShort(R.string.network_error)
        }
    }
}
