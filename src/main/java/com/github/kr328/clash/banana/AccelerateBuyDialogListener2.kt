package com.github.kr328.clash.banana

import android.content.DialogInterface
import android.view.View

/**
 * Positive button handler that runs the activity's buy flow.
 */
class AccelerateBuyDialogListener2(private val activity: AccelerateActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // A new empty View is passed only because onBuyClick needs a View.
        activity.onBuyClick(View(activity))
    }
}
