/*
 * Draws a translucent green circle at the view's centre and, once started, slides the whole view
 * out by a set offset and back in an endless loop. The duration is read only when startAnim builds
 * the animator, so setup must come first for a new duration to take effect, while the offsets are
 * read on every frame. stopAnim, which also runs on detach, cancels the loop and puts the view
 * back at its resting position.
 */
package com.free.vpn.shoora.main.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The tap guide over the connect button: a finger mark moving back and forth by an offset.
 */
class FingerGuideAnimView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(160, 46, 125, 50) }
    private var offsetX = 0
    private var offsetY = 0
    private var duration = 1000L
    private var animator: ValueAnimator? = null

    /** One back-and-forth move by ([offsetX], [offsetY]) px takes [duration] ms. */
    fun setup(offsetX: Int, offsetY: Int, duration: Long) {
        this.offsetX = offsetX
        this.offsetY = offsetY
        this.duration = duration
    }

    fun startAnim() {
        // Cancels any running animator first, so two animators never drive the translation at
        // once.
        stopAnim()
        // The values 0, 1, 0 make one cycle go out and back. For example, with offsetX 40, the
        // frame at f 0.5 gives translationX 20.
        animator = ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            duration = this@FingerGuideAnimView.duration
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val f = it.animatedValue as Float
                translationX = offsetX * f
                translationY = offsetY * f
            }
            start()
        }
    }

    fun stopAnim() {
        animator?.cancel()
        animator = null
        translationX = 0f
        translationY = 0f
    }

    override fun onDetachedFromWindow() {
        stopAnim()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is a quarter of the shorter side; for example, an 80x120 px view gives 20 px.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 4f, paint)
    }
}
