package app.vpn.common.base.view

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

object ClickListenerWrapper {
    private const val GUARD_MS = 300L
    private val handler = Handler(Looper.getMainLooper())

    /** A click listener that runs [action], ignoring a second click within a short time. */
    fun wrap(action: () -> Unit): View.OnClickListener = object : View.OnClickListener {
        private var last = -GUARD_MS

        override fun onClick(v: View?) {
            val now = SystemClock.elapsedRealtime()
            if (now - last < GUARD_MS) return
            last = now
            action()
        }
    }

    /** Runs [action] on the main thread after [delayMillis]. */
    fun postDelayed(delayMillis: Long, action: () -> Unit) {
        handler.postDelayed(action, delayMillis)
    }
}
