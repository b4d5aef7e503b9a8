/*
 * Reads the saved startImgLinkUrl string through SPUtils, returning an empty string when absent.
 */
package com.github.kr328.clash.banana

import com.blankj.utilcode.util.SPUtils

object StartImgLinkUrlProvider : () -> String {
    override fun invoke(): String {
        return SPUtils.getInstance().getString("startImgLinkUrl", "")
    }
}
