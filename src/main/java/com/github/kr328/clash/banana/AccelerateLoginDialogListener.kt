/*
 * Dialog button handler that opens LoginActivity and finishes the current activity, so back
 * navigation does not return to it.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface
import com.blankj.utilcode.util.ActivityUtils

class AccelerateLoginDialogListener(
    private val activity: AccelerateActivity
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        ActivityUtils.startActivity(LoginActivity::class.java)
        activity.finish()
    }
}
