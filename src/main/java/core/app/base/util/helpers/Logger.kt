package core.app.base.util.helpers

import android.util.Log

/** Writes messages to the log under [TAG]. */
interface Logger {
    val TAG: String

    fun writeMessage(msg: String) {
        Log.d(TAG, msg)
    }
}
