/** Stand-in for the ad SDK's full-screen (reward) ad shower: shows the placement's cached ad, if any, and reports it closed. */
package com.lib.core.ads.sdk.manager.display

import android.app.Activity
import app.ad.InterstitialCallback

object NativeAdShower {
    fun showAd(activity: Activity, placement: String, callback: InterstitialCallback) {
        NativeAdCache.get(placement)?.let { callback.onAdClosed() }
    }
}
