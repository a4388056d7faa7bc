/*
 * Builds the main screen's connect indicator, a filled circle whose colour follows the connect
 * state. The connecting pulse and the failure flash share one animator field, so starting either
 * cancels the other first. Both animate the view's alpha, and stopping resets alpha to 1.
 */
package app.vpn.common.main.home.anim.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface

/**
 * Makes the main screen's connect state view.
 */
object ConnectAnimViewFactory {

    fun create(activity: Activity): ConnectAnimInterface = CircleConnectView(activity)
}

/**
 * A circle whose colour tells the state (grey, amber, green); it pulses while connecting and
 * flashes red on failure.
 */
private class CircleConnectView(context: Context) : ConnectAnimInterface(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var stateColor = UNCONNECTED
    private var animator: ValueAnimator? = null

    init {
        showUnconnected()
    }

    /**
     * 2 maps to green, 1 to amber, and any other value to grey; the colour is kept in stateColor
     * so the failure flash can restore it.
     */
    override fun setConnectState(state: Int) {
        stateColor = when (state) {
            2 -> CONNECTED
            1 -> CONNECTING
            else -> UNCONNECTED
        }
        paint.color = stateColor
        invalidate()
    }

    /**
     * Cancels any running animator first, so repeated calls never leave two animators writing
     * alpha.
     */
    override fun startConnectingAnim() {
        stopConnectingAnim()
        animator = ValueAnimator.ofFloat(1f, 0.4f).apply {
            duration = 800L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { alpha = it.animatedValue as Float }
            start()
        }
    }

    override fun stopConnectingAnim() {
        animator?.cancel()
        animator = null
        alpha = 1f
    }

    override fun showConnected() = setConnectState(2)

    override fun showUnconnected() = setConnectState(0)

    /**
     * Red is painted without changing stateColor. Cancelling this animator, for example from
     * startConnectingAnim, still fires onAnimationEnd, so the colour is restored and onEnd runs
     * either way.
     */
    override fun playFailedAnim(onEnd: () -> Unit) {
        stopConnectingAnim()
        paint.color = FAILED
        invalidate()
        animator = ValueAnimator.ofFloat(1f, 0.4f, 1f).apply {
            duration = 600L
            addUpdateListener { alpha = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    paint.color = stateColor
                    invalidate()
                    onEnd()
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is half the shorter side, so the circle fits a view that is not square.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }

    private companion object {
        val UNCONNECTED = Color.parseColor("#FFBDBDBD")
        val CONNECTING = Color.parseColor("#FFFFB300")
        val CONNECTED = Color.parseColor("#FF2E7D32")
        val FAILED = Color.parseColor("#FFE53935")
    }
}
