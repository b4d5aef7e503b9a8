/*
 * Reads the saved startImgUrl string through SPUtils, returning an empty string when absent.
 */
package com.github.kr328.clash.banana

import com.blankj.utilcode.util.SPUtils

object StartImgUrlProvider : () -> String {
    override fun invoke(): String {
        return SPUtils.getInstance().getString("startImgUrl", "")
    }
}
