/*
 * Click listener that closes the given lines activity on any tap.
 */
package com.github.kr328.clash.banana

import android.view.View

class LinesActivityFinishListener(
    private val activity: LinesActivity
) : View.OnClickListener {
    override fun onClick(view: View) = activity.finish()
}
