/*
 * Click handler where type 0 opens the support page for a logged-in user and any other type
 * dismisses target as a CustomAdDialog. The support address comes from
 * MainApplication.newNoticeInfo; when it is null or empty, checkUpdate(false) runs instead.
 */
package com.github.kr328.clash.banana

import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.ActivityUtils
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.weight.CustomAdDialog

// type selects which shared handler runs for target
class AccelerateSupportClickListener(private val target: Any, private val type: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            // When the login is blocked, the null from takeIf skips the whole let block, including
            // its elvis fallback to checkUpdate.
            0 -> {
                (target as AccelerateActivity)
                    .loginBlock()
                    .takeIf { !it }
                    ?.let {
                        MainApplication
                            .newNoticeInfo
                            ?.support
                            ?.takeIf { !it.isNullOrEmpty() }
                            ?.let {
                                Bundle().apply {
                                    // The elvis to an empty string only satisfies the nullable
                                    // type, since the outer takeIf already required a non-empty
                                    // address.
                                    putString(
                                        "url",
                                        MainApplication.newNoticeInfo?.support ?: ""
                                    )
                                }.let {
                                    // Passes the address under the url key, the same key the chat
                                    // handler uses.
                                    ActivityUtils
                                        .startActivity(it, BrowserActivity::class.java)
                                }
                            }
                            ?: (target as AccelerateActivity).checkUpdate(false)
                    }
            }

            else -> (target as CustomAdDialog).dismiss()
        }
    }
}
