/*
 * Dialog button handler that runs the activity's buy flow with a newly built View, then dismisses
 * the dialog.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface
import android.view.View

class AccelerateBuyAndDismissListener(
    private val activity: AccelerateActivity
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        activity.onBuyClick(View(activity))
        di.dismiss()
    }
}
