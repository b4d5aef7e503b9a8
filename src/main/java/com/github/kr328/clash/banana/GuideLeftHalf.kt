/*
 * Puts a guide tip half of 80dp in from the left, with its top 15dp below the highlighted view. At
 * 3x that is 240/2 = 120px across.
 */
package com.github.kr328.clash.banana

import android.graphics.RectF

import com.blankj.utilcode.util.ConvertUtils

import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideLeftHalf : OnBaseCallback() {
    override fun getPosition(rectF: RectF, info: HighLight.MarginInfo) {
        // x轴偏移
        info.leftMargin = (ConvertUtils.dp2px(80f) / 2).toFloat()
        // y轴偏移
        info.topMargin = rectF.run {
            top + height() + ConvertUtils.dp2px(15f)
        }
    }
}
