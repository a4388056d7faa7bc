package com.free.vpn.common.util

import android.util.Log

/**
 * Logging for the ad and init code: every entry goes to logcat under getTAG().
 */
interface AdLogger {
    fun getTAG(): String = javaClass.simpleName

    fun logDebug(text: String) {
        Log.d(getTAG(), text)
    }

    fun logInfo(text: String) {
        Log.i(getTAG(), text)
    }

    /** sendToServer is kept for the callers; no crash report is sent from here. */
    fun log(text: String, exception: Throwable, sendToServer: Boolean = false) {
        Log.e(getTAG(), text, exception)
    }

    fun logException(exception: Throwable) {
        Log.e(getTAG(), exception.message, exception)
    }

    fun logError(text: String, e: Throwable) {
        Log.e(getTAG(), text, e)
    }
}
