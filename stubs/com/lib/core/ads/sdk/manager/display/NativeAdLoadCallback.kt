/** Stand-in for the ad SDK's native load callback. */
package com.lib.core.ads.sdk.manager.display

interface NativeAdLoadCallback {
    fun onResult(ok: Boolean)
}
