/*
 * Advances the HighLight onboarding guide on each tap, using two flags shared with
 * AccelerateGuideNextListener. When menuStep is set, it opens the drawer and hands the guide to
 * DrawerGuideListener. When helpStep is set, it advances and closes the drawer. Otherwise it only
 * advances.
 */
package com.github.kr328.clash.banana

import android.view.Gravity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bananago.abcvpn.R
import kotlin.jvm.internal.Ref
import zhy.com.highlight.HighLight
import zhy.com.highlight.interfaces.HighLightInterface

class AccelerateGuideClickListener(
    private val menuStep: Ref.BooleanRef,
    private val activity: AccelerateActivity,
    private val helpStep: Ref.BooleanRef,
    private val light: HighLight
) : HighLightInterface.OnClickCallback {
    override fun onClick() {
        // menuStep is not cleared here; DrawerGuideListener receives the same flag together with
        // light.
        if (menuStep.element) {
            val drawerLayout = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
            drawerLayout.addDrawerListener(
                DrawerGuideListener(
                    drawerLayout,
                    menuStep,
                    light
                )
            )
            drawerLayout.openDrawer(GravityCompat.START)
            return
        }
        if (helpStep.element) {
            // Clearing helpStep first makes the next tap fall through to a plain light.next().
            helpStep.element = false
            light.next()
            // The drawer closes with animation after the guide moves to its next step.
            activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.LEFT, true)
            return
        }
        light.next()
    }
}
