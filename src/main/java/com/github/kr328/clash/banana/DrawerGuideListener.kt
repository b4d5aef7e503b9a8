/*
 * When the drawer opens, moves the highlight guide to its next step and clears the shared menuStep
 * flag. When the drawer closes, removes itself from the drawer, so it acts for a single open and
 * close.
 */
package com.github.kr328.clash.banana

import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

import kotlin.jvm.internal.Ref

import zhy.com.highlight.HighLight

class DrawerGuideListener(private val layout: DrawerLayout, private val menuStep: Ref.BooleanRef, private val highLight: HighLight) : DrawerLayout.SimpleDrawerListener() {

    override fun onDrawerOpened(drawerView: View) {
        try {
            menuStep.element = false
            highLight.next()
        } catch (ex: Exception) {

        }
    }


    override fun onDrawerClosed(drawerView: View) {
        try {
            layout.removeDrawerListener(this)
        } catch (ignore: Exception) {

        }
    }
}
