/*
 * Dialog button listener that closes the splash activity, whichever button is pressed.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface

class SplashActivityFinishListener(
    private val activity: SplashActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = activity.finish()
}
