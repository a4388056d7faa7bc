package com.miderex.sdk

import android.util.Log

/** The SDK's debug and error log; messages are built only when logged. */
object SdkLog {
    private const val TAG = "VpnRepository"

    fun debug(msg: () -> Any) {
        Log.d(TAG, msg().toString())
    }

    fun error(msg: () -> Any) {
        Log.e(TAG, msg().toString())
    }
}
