/*
 * Drives the main screen's state transitions on views found by id: a looping scale pulse on the
 * connect picture, and a one-shot slide-in or fade-out of the app list. Each kind keeps its own
 * animator, and starting one cancels the earlier one of the same kind. A missing view makes the
 * pulse do nothing and makes the list animations call onEnd at once.
 */
package app.vpn.common.main.home.helper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import com.free.vpn.shoora.R

/**
 * The main screen's state animations around [container]: a pulse of the connect picture while
 * connecting, the app list sliding in when connected and fading out on disconnect.
 */
class ConnectAnimHelper(private val container: FrameLayout) {

    private var connectingAnim: ValueAnimator? = null
    private var listAnim: ValueAnimator? = null

    private fun animView(): View? = container.findViewById(R.id.connectAnimViewContainer)

    /**
     * The app list is looked up from the root view because it lies outside container.
     */
    private fun appList(): View? = container.rootView.findViewById(R.id.appListView)

    fun startConnectingAnim() {
        stopConnectingAnim()
        val view = animView() ?: return
        connectingAnim = ValueAnimator.ofFloat(1f, 1.05f).apply {
            duration = 600L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener {
                view.scaleX = it.animatedValue as Float
                view.scaleY = view.scaleX
            }
            start()
        }
    }

    fun stopConnectingAnim() {
        connectingAnim?.cancel()
        connectingAnim = null
        animView()?.apply {
            scaleX = 1f
            scaleY = 1f
        }
    }

    fun finishConnectingAnim() = stopConnectingAnim()

    fun showConnected() = stopConnectingAnim()

    /** Slides the app list in, then runs [onEnd]. */
    fun playConnectedAnim(onEnd: () -> Unit) {
        val list = appList() ?: return onEnd()
        list.visibility = View.VISIBLE
        // The slide distance is 100dp in pixels, for example 300 at density 3. At progress 0 the
        // list sits 300px low and transparent; at 1 it is in place and opaque.
        val distance = container.resources.displayMetrics.density * 100
        playList(onEnd) {
            list.translationY = distance * (1 - it)
            list.alpha = it
        }
    }

    /** Fades the app list out, then runs [onEnd]. */
    fun playDisconnectAnim(onEnd: () -> Unit) {
        val list = appList() ?: return onEnd()
        // After the fade, the list is hidden and its alpha reset to 1, so the next slide-in starts
        // from a clean state.
        playList({
            list.visibility = View.INVISIBLE
            list.alpha = 1f
            onEnd()
        }) { list.alpha = 1 - it }
    }

    fun reset() {
        stopConnectingAnim()
        listAnim?.cancel()
        listAnim = null
        appList()?.apply {
            alpha = 1f
            translationY = 0f
        }
    }

    fun release() {
        connectingAnim?.cancel()
        listAnim?.cancel()
    }

    private fun playList(onEnd: () -> Unit, update: (Float) -> Unit) {
        // Cancelling fires onAnimationEnd, so an interrupted list animation still runs its onEnd.
        listAnim?.cancel()
        listAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300L
            addUpdateListener { update(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
            start()
        }
    }
}
