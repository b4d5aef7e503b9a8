/*
 * Long-click handler that returns true, consuming every long press so no further long-click
 * handling runs.
 */
package com.github.kr328.clash.banana

import android.view.View

class AccelerateLongClickListener(activity: AccelerateActivity) :
    View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return true
    }
}
