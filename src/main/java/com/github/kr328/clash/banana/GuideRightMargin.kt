/*
 * Pins a guide tip 10dp in from the right edge instead of the left, with its top 15dp below the
 * highlighted view's bottom. At 3x the margins are 30px and 45px.
 */
package com.github.kr328.clash.banana

import android.graphics.RectF

import com.blankj.utilcode.util.ConvertUtils

import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideRightMargin : OnBaseCallback() {
    override fun getPosition(rectF: RectF, info: HighLight.MarginInfo) {
        // 右侧
        info.rightMargin = ConvertUtils.dp2px(10f).toFloat()
        // 下方
        info.topMargin = rectF.run {
            top + height() + ConvertUtils.dp2px(15f)
        }
    }
}
