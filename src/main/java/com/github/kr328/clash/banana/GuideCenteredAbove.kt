/*
 * Positions a guide tip on a centred 250dp span, 160dp above the highlighted view's top. For
 * example, a 1080px screen at 3x gives (1080-750)/2 = 165px.
 */
package com.github.kr328.clash.banana

import android.graphics.RectF

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils

import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBaseCallback

class GuideCenteredAbove : OnBaseCallback() {
    override fun getPosition(rectF: RectF, info: HighLight.MarginInfo) {
        // 居中
        info.leftMargin = ((ScreenUtils.getAppScreenWidth() - ConvertUtils.dp2px(250f)) / 2.0).toFloat()
        // 上方
        info.topMargin = rectF.top - ConvertUtils.dp2px(160f)
    }
}
