/*
 * Handles the OK button of the notice popup. It opens url in a viewing activity when url is
 * non-empty, then passes the notice info to showUpdateDialog with false, so the update step
 * follows the notice.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import com.blankj.utilcode.util.StringUtils
import com.github.kr328.clash.banana.model.NewNoticeInfo

class NoticeClickListener(private val activity: AccelerateActivity, private val info: NewNoticeInfo) : DialogInterface.OnClickListener {

    private val url: String = ""

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (!StringUtils.isEmpty(url)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        activity.showUpdateDialog(info, false)
    }
}
