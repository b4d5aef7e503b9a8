/*
 * Click handler where type 0 opens the AccelerateActivity navigation drawer from the start edge
 * and any other type invokes target as a no-argument function.
 */
package com.github.kr328.clash.banana

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import com.bananago.abcvpn.R

// type selects which shared handler runs for target
class AccelerateDrawerClickListener(private val target: Any, private val type: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            // GravityCompat.START follows layout direction, so in a right-to-left layout the
            // drawer opens from the right.
            0 -> {
                (target as AccelerateActivity).findViewById<DrawerLayout>(R.id.drawerLayout)
                    .openDrawer(GravityCompat.START)
            }

            else -> (target as Function0<*>).invoke()
        }
    }
}
