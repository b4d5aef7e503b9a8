// Replacement for a guide-overlay library's highlight shapes (not served by any registry).
package zhy.com.highlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

abstract class BaseLightShape {
    /** Cuts the highlight for a target with bounds rect out of the overlay. */
    abstract fun draw(canvas: Canvas, paint: Paint, rect: RectF)
}

class CircleLightShape : BaseLightShape() {
    override fun draw(canvas: Canvas, paint: Paint, rect: RectF) =
        canvas.drawCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, paint)
}

class RectLightShape(private val rx: Int = 0, private val ry: Int = 0) : BaseLightShape() {
    override fun draw(canvas: Canvas, paint: Paint, rect: RectF) =
        canvas.drawRoundRect(rect, rx.toFloat(), ry.toFloat(), paint)
}
