/** Stand-in for the ad SDK's native ad cache: no fill, so loads answer false unless a test puts an ad. */
package com.lib.core.ads.sdk.manager.display

import com.lib.core.ads.sdk.manager.model.NativeAd

object NativeAdCache {
    private val ads = mutableMapOf<String, NativeAd>()

    /** For tests only: caches an ad for the placement. */
    fun put(placement: String, ad: NativeAd) {
        ads[placement] = ad
    }

    fun isCached(placement: String): Boolean = placement in ads

    fun hasAd(placement: String): Boolean = isCached(placement)

    fun load(placementName: String, callback: NativeAdLoadCallback) = callback.onResult(isCached(placementName))

    /** Takes the placement's ad out of the cache. */
    fun get(placement: String): NativeAd? = ads.remove(placement)

    /** For tests only: the placements asked to preload. */
    val preloaded = mutableSetOf<String>()

    fun preload(placement: String) {
        preloaded += placement
    }
}
