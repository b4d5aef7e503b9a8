/*
 * Click handler with an empty body, so clicks on the view it is set on do nothing.
 */
package com.github.kr328.clash.banana

import android.view.View

class AccelerateNoOpClickListener(activity: AccelerateActivity) : View.OnClickListener {
    override fun onClick(view: View) {}
}
