/*
 * On a tap, opens the splash activity's startImgLinkUrl in a viewing app. It does nothing when the
 * link is null or empty.
 */
package com.github.kr328.clash.banana

import android.content.Intent
import android.net.Uri
import android.view.View

class SplashActivityImgLinkListener(
    private val activity: SplashActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        val link = activity.startImgLinkUrl
        if (!link.isNullOrEmpty()) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.startImgLinkUrl)))
        }
    }
}
