// Replacement for a guide-overlay library (not served by any registry): it dims the activity,
// cuts out each step's target and shows the step's tip layout where the step's OnBaseCallback
// places it, one step after another.
package zhy.com.highlight

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import zhy.com.highlight.interfaces.HighLightInterface
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.BaseLightShape

class HighLight(private val activity: Activity) {
    class MarginInfo {
        var leftMargin = 0f
        var topMargin = 0f
        var rightMargin = 0f
        var bottomMargin = 0f
    }

    private class Step(val target: View, val tipLayout: Int, val position: OnBaseCallback, val shape: BaseLightShape)

    private val steps = mutableListOf<Step>()
    private var autoRemove = true
    private var next = false
    private var intercept = true
    private var clickCallback: HighLightInterface.OnClickCallback? = null
    private val nextCallbacks = mutableListOf<HighLightInterface.OnNextCallback>()
    private var index = -1
    private var overlay: Overlay? = null

    fun autoRemove(autoRemove: Boolean) = apply { this.autoRemove = autoRemove }
    fun enableNext() = apply { next = true }
    fun intercept(intercept: Boolean) = apply { this.intercept = intercept }
    fun setClickCallback(callback: HighLightInterface.OnClickCallback) = apply { clickCallback = callback }
    /** Each callback set runs, in the order set, when a step shows. */
    fun setOnNextCallback(callback: HighLightInterface.OnNextCallback) = apply { nextCallbacks.add(callback) }

    fun addHighLight(view: View, tipLayout: Int, position: OnBaseCallback, shape: BaseLightShape) =
        apply { steps.add(Step(view, tipLayout, position, shape)) }

    /** Shows the first step, or every step at once without enableNext(). */
    fun show() = apply {
        if (steps.isEmpty() || overlay != null) return@apply
        // The overlay is always attached to the activity's decor view in this stub, whereas the
        // library's anchor() lets the caller pick the parent it is added to.
        val root = activity.window.decorView as ViewGroup
        overlay = Overlay(activity).also {
            root.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        if (next) next() else overlay?.showSteps(steps)
    }

    /** Moves to the next step; past the last one the overlay is removed. */
    fun next() {
        val view = overlay ?: return
        index++
        if (index >= steps.size) {
            remove()
            return
        }
        val tip = view.showSteps(listOf(steps[index])).first()
        nextCallbacks.forEach { it.onNext(view, steps[index].target, tip) }
    }

    fun remove() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    @SuppressLint("ViewConstructor")
    private inner class Overlay(context: Context) : FrameLayout(context) {
        private val holes = mutableListOf<Pair<RectF, BaseLightShape>>()
        private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            isClickable = intercept
            setOnClickListener {
                val callback = clickCallback
                if (callback != null) callback.onClick() else if (next) next() else if (autoRemove) remove()
            }
        }

        /** Cuts out each step's target and adds its tip at the margins its callback gives. */
        fun showSteps(shown: List<Step>): List<View> {
            removeAllViews()
            holes.clear()
            val origin = IntArray(2).also { getLocationInWindow(it) }
            return shown.map { step ->
                val location = IntArray(2).also { step.target.getLocationInWindow(it) }
                val bounds = Rect(0, 0, step.target.width, step.target.height).apply {
                    offset(location[0] - origin[0], location[1] - origin[1])
                }
                val rect = RectF(bounds)
                holes.add(rect to step.shape)
                val info = MarginInfo()
                step.position.getPosition(rect, info)
                val tip = LayoutInflater.from(context).inflate(step.tipLayout, this, false)
                val params = LayoutParams(tip.layoutParams.width, tip.layoutParams.height).apply {
                    leftMargin = info.leftMargin.toInt()
                    topMargin = info.topMargin.toInt()
                    rightMargin = info.rightMargin.toInt()
                    bottomMargin = info.bottomMargin.toInt()
                    if (info.rightMargin != 0f && info.leftMargin == 0f) gravity = android.view.Gravity.END
                }
                addView(tip, params)
                invalidate()
                tip
            }
        }

        override fun onDraw(canvas: Canvas) {
            // The mask colour is fixed in this stub, while the library lets the caller set it with
            // maskColor().
            canvas.drawColor(Color.parseColor("#B3000000"))
            holes.forEach { (rect, shape) -> shape.draw(canvas, clear, rect) }
        }
    }
}
