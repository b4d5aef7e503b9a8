/*
 * Runs when the update dialog's download button is clicked. On the google channel it opens the
 * store page for this package. Otherwise it shows a horizontal progress dialog and downloads the
 * apk into the external cache's update folder. Progress and completion are handed to
 * AccelerateActivityDownloadListener, which gets the same folder, file name and dialog.
 */
package com.github.kr328.clash.banana

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.banana.utils.ChannelUtils
import com.github.kr328.clash.banana.utils.DownloadUtils

class DownloadClickListener(private val activity: AccelerateActivity, private val url: String, private val version: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (ChannelUtils.getChannel() == "google") {
            // The market scheme asks the store app to show this package's details page.
            val uri: Uri = Uri.parse("market://details?id=${Utils.getApp().packageName}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ActivityUtils.startActivity(intent)
        } else {
            // 下载进度弹窗
            val progressDialog = ProgressDialog(activity)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // The back button may cancel the dialog, but taps outside it cannot.
            progressDialog.setCancelable(true)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setTitle("下载中...")
            // The bar runs from 0 to 100.
            progressDialog.setMax(100)
            progressDialog.show()
            if (!StringUtils.isEmpty(url)) {
                // 设置下载的文件路径和文件名称
                val localDir: String = "${activity.externalCacheDir?.absolutePath}/update"
                // For example, version 12 gives the file name <app name>_12.apk.
                val appName: String = "${AppUtils.getAppName()}_${version}.apk"
                // 获取下载实例
                val downloadUtil: DownloadUtils = DownloadUtils.getInstance()
                // 下载文件
                downloadUtil.download(url, localDir, appName, AccelerateActivityDownloadListener(activity, localDir, appName, progressDialog))
            } else {
                // With no url there is nothing to download, so the dialog just shown is closed at
                // once.
                progressDialog.dismiss()
            }
        }
    }
}
