/*
 * Reads the saved startImgSwitch flag through SPUtils, defaulting to true when absent.
 */
package com.github.kr328.clash.banana

import com.blankj.utilcode.util.SPUtils

object StartImgSwitchProvider : () -> Boolean {
    override fun invoke(): Boolean {
        return SPUtils.getInstance().getBoolean("startImgSwitch", true)
    }
}
