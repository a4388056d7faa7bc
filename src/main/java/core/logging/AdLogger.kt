package core.logging

import android.util.Log

/**
 * Logging of the VPN service: every entry goes to logcat under TAG.
 */
interface AdLogger {
    val TAG: String

    /** A fatal entry is logged as a "what a terrible failure" entry. */
    fun log(text: String, exception: Throwable, isFatal: Boolean = false) {
        if (isFatal) Log.wtf(TAG, text, exception) else Log.e(TAG, text, exception)
    }

    fun logException(exception: Throwable) {
        Log.e(TAG, exception.message, exception)
    }

    fun logEvent(text: String) {
        Log.i(TAG, text)
    }
}
