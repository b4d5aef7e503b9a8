/*
 * Shared dialog button listener that only dismisses the dialog it is attached to.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
