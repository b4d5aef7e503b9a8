package com.github.kr328.clash.banana

import android.content.DialogInterface

/**
 * Button handler that does nothing except close its dialog.
 */
object AccelerateDismissListener4 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
