package app.client.common.util

import android.util.Log

/** The SDK's info log. */
object VpnLog {
    fun info(msg: String) {
        Log.i("VpnSdk", msg)
    }
}
