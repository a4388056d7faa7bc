package com.miderex.sdk

import android.util.Log

/** The SDK's debug and error log; messages are built only when logged. */
object SdkLog {
    private const val TAG = "VpnRepository"

    fun xd(msg: () -> Any) {
        Log.d(TAG, msg().toString())
    }

    fun xe(msg: () -> Any) {
        Log.e(TAG, msg().toString())
    }
}
