/*
 * Watches each guide step and sets menuStep or helpStep when the highlighted view is the menu icon
 * or the help text, so AccelerateGuideClickListener knows which special action the next tap needs.
 */
package com.github.kr328.clash.banana

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bananago.abcvpn.R
import kotlin.jvm.internal.Ref
import zhy.com.highlight.interfaces.HighLightInterface

class AccelerateGuideNextListener(
    private val activity: AccelerateActivity,
    private val menuStep: Ref.BooleanRef,
    private val helpStep: Ref.BooleanRef
) : HighLightInterface.OnNextCallback {
    override fun onNext(highLightView: View, view: View, tipView: View) {
        // Neither flag is reset here; AccelerateGuideClickListener clears helpStep itself.
        if (view.id == activity.findViewById<ImageView>(R.id.ivMenu).id) menuStep.element = true
        else if (view.id == activity.findViewById<TextView>(R.id.tvUserHelp).id) helpStep.element =
            true
    }
}
