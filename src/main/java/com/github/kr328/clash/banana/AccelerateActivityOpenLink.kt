/*
 * Function object that returns early when loginBlock is true, and otherwise starts BrowserActivity
 * with the link, unmodified, as the "url" extra.
 */
package com.github.kr328.clash.banana

import android.content.Intent

import com.blankj.utilcode.util.ActivityUtils

class AccelerateActivityOpenLink(
    private val activity: AccelerateActivity,
    private val link: String
) : () -> Unit {
    override fun invoke() {
        if (activity.loginBlock()) return
        ActivityUtils.startActivity(
            Intent(
                this.activity.mActivity, BrowserActivity::class.java
            ).apply {
                putExtra("url", link)
            }
        )
    }
}
