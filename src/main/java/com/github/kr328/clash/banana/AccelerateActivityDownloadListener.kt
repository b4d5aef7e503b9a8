/*
 * Relays download callbacks to a progress dialog: progress sets its value, success or failure
 * dismisses it, and success also installs fileDir/fileName.
 */
package com.github.kr328.clash.banana

import android.app.ProgressDialog

import com.blankj.utilcode.util.AppUtils
import com.github.kr328.clash.banana.utils.DownloadUtils

import java.io.File

class AccelerateActivityDownloadListener(
    private val activity: AccelerateActivity,
    private val fileDir: String,
    private val fileName: String,
    private val progressDialog: ProgressDialog
) : DownloadUtils.OnDownloadListener {
    override fun onDownloadSuccess() {
        // Dialog changes are posted to the UI thread, while the install call below runs right away
        // rather than after the dismiss.
        activity.runOnUiThread {
            progressDialog.dismiss()
        }
        // Launches the package installer for the downloaded APK if the file exists
        AppUtils.installApp(File(fileDir, fileName))
    }

    override fun onDownloading(progress: Int) {
        activity.runOnUiThread {
            progressDialog.progress = progress
        }
    }

    override fun onDownloadFailed() {
        activity.runOnUiThread {
            progressDialog.dismiss()
        }
    }
}
