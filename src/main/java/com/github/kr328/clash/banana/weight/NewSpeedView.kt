package com.github.kr328.clash.banana.weight

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.github.kr328.clash.banana.model.State

/**
 * The start button: a filled circle with a ring that turns while connecting and a label for the
 * state (STOPPED "连接", CONNECTING "连接中", CONNECTED "已连接").
 */
class NewSpeedView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    interface OnStatusChangeListener {
        fun onStatusChange()
    }

    var currentStatus = State.STOPPED
    var onStatusChangeListener: OnStatusChangeListener? = null
    var speedAnimator: ValueAnimator? = null
    var mIsRunning = false
    val mCircleList = mutableListOf<Float>()
    val mHandler = Handler(Looper.getMainLooper())
    val mDefaultRingWith = 8 * resources.displayMetrics.density
    var mRingRadius = 0f
    var mRotateRingWidth = mDefaultRingWith
    var mDiffusionRadius = 0f
    var mDiffusionAlpha = 255
    /** The ring's angle while connecting, set by NewSpeedViewUpdateListener. */
    var mRotateAngle = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Ends the connecting animation and shows the connected state. */
    fun finish() {
        speedAnimator?.cancel()
        mHandler.removeCallbacksAndMessages(null)
        mCircleList.clear()
        mIsRunning = true
        currentStatus = State.CONNECTED
        onStatusChangeListener?.onStatusChange()
        postInvalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mRingRadius = minOf(w, h) / 2f - mDefaultRingWith * 2
        mDiffusionRadius = mRingRadius + mDefaultRingWith
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        paint.style = Paint.Style.FILL
        paint.color = when (currentStatus) {
            State.STOPPED -> Color.parseColor("#72839E")
            State.CONNECTING -> Color.parseColor("#B79CFF")
            State.CONNECTED -> Color.parseColor("#9A74FF")
        }
        canvas.drawCircle(cx, cy, mRingRadius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = mRotateRingWidth
        paint.color = Color.WHITE
        paint.alpha = mDiffusionAlpha
        if (currentStatus == State.CONNECTING) {
            canvas.drawArc(cx - mDiffusionRadius, cy - mDiffusionRadius, cx + mDiffusionRadius,
                cy + mDiffusionRadius, mRotateAngle, 90f, false, paint)
        }
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 20 * resources.displayMetrics.scaledDensity
        val label = when (currentStatus) {
            State.STOPPED -> "连接"
            State.CONNECTING -> "连接中"
            State.CONNECTED -> "已连接"
        }
        canvas.drawText(label, cx, cy - (paint.descent() + paint.ascent()) / 2, paint)
    }
}

/** Turns the ring of a connecting NewSpeedView with its animator. */
class NewSpeedViewUpdateListener(private val view: NewSpeedView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.mRotateAngle = animation.animatedValue as Float
        view.invalidate()
    }
}
