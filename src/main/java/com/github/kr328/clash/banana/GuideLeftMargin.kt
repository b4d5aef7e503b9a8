/*
 * Pins a guide tip 10dp from the screen's left edge, with its top 15dp under the highlighted
 * view's bottom. At 3x both offsets become 30px and 45px.
 */
package com.github.kr328.clash.banana

import android.graphics.RectF

import com.blankj.utilcode.util.ConvertUtils

import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideLeftMargin : OnBaseCallback() {
    override fun getPosition(rectF: RectF, info: HighLight.MarginInfo) {
        // 左侧
        info.leftMargin = ConvertUtils.dp2px(10f).toFloat()
        // 下方
        info.topMargin = rectF.run {
            top + height() + ConvertUtils.dp2px(15f)
        }
    }
}
