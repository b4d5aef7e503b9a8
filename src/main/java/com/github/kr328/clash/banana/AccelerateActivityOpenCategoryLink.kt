/*
 * Function object that, unless loginBlock reports true, opens BrowserActivity with the link
 * converted by getLinkUrl passed as the "url" extra.
 */
package com.github.kr328.clash.banana

import android.content.Intent

import com.blankj.utilcode.util.ActivityUtils
import com.github.kr328.clash.design.preference.getLinkUrl

class AccelerateActivityOpenCategoryLink(
    private val activity: AccelerateActivity,
    private val link: String
) : () -> Unit {
    override fun invoke() {
        // A true result aborts before any navigation.
        if (activity.loginBlock()) return
        ActivityUtils.startActivity(
            Intent(
                activity.mActivity, BrowserActivity::class.java
            ).apply {
                putExtra("url", getLinkUrl(link))
            }
        )
    }
}
