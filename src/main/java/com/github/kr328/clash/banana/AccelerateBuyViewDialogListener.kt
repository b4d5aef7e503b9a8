/*
 * Dialog button handler that passes the View captured at construction to the activity's buy flow,
 * unlike the variants that build a new View.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface
import android.view.View

class AccelerateBuyViewDialogListener(
    private val activity: AccelerateActivity,
    private val view: View
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        activity.onBuyClick(view)
    }
}
