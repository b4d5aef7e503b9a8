/*
 * Click handler shared by two screens and chosen by type: type 0 casts target to
 * AccelerateActivity and opens a chat page in BrowserActivity, while any other type casts target
 * to ShareDialog and reports a QQ share. The cast relies on type matching target, so a mismatched
 * pair throws ClassCastException.
 */
package com.github.kr328.clash.banana

import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.ActivityUtils
import com.github.kr328.clash.banana.weight.ShareDialog

// type selects which shared handler runs for target
class AccelerateChatClickListener(private val target: Any, private val type: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            // When loginBlock returns true, takeIf yields null and nothing opens; only a false
            // result reaches the block that builds the Bundle.
            0 -> {
                (target as AccelerateActivity).loginBlock()
                    .takeIf { !it }
                    ?.let {
                        Bundle()
                            .apply {
                                // The address goes under the url key of the extras Bundle passed
                                // to BrowserActivity.
                                putString(
                                    "url",
                                    "https://chat.chatra.io/#hostId=CHATRA_HOST_ID&mode=widget&clientId=CHATRA_CLIENT_ID&isMobile=1&lang=zh"
                                )
                            }
                            .let { ActivityUtils.startActivity(it, BrowserActivity::class.java) }
                    }
            }

            else -> (target as ShareDialog).apply {
                // Dismiss is requested before the share callback runs with the qq tag.
                dismiss()
                onShareTypeClickListener.invoke("qq")
            }
        }
    }
}
