/*
 * Serves native ads per placement from NativeAdCache. Each call is gated by AdManager's shared
 * click cooldown and by a remote on/off switch for that placement. prepareNativeAd loads only when
 * nothing is cached. getNativeAd returns the cached ad at once and starts a prepare on a miss.
 * requestNativeAd hands the ad to a callback, with a flag that is true for a cached ad, and then
 * preloads the next one. handleAdClicked counts the click in the same counter as interstitials and
 * hides the ad view once the limit is hit.
 */
package app.ad

import android.view.View
import com.free.vpn.common.util.AdLogger
import app.vpn.common.base.view.ClickListenerWrapper
import app.vpn.common.main.home.stat.AnalyticsTracker
import com.lib.core.ads.sdk.manager.display.NativeAdCache
import com.lib.core.ads.sdk.manager.display.NativeAdLoadCallback
import com.lib.core.ads.sdk.manager.model.NativeAd
import com.core.feature.config.remote.PreferencesProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The logging overrides delegate explicitly to AdLogger's implementations under the tag
 * "ad-native".
 */
object AdNativeManager : AdLogger {

    override fun logInfo(text: String) {
        super<AdLogger>.logInfo(text)
    }

    override fun log(text: String, exception: Throwable, sendToServer: Boolean) {
        super<AdLogger>.log(text, exception, sendToServer)
    }

    override fun logException(exception: Throwable) {
        super<AdLogger>.logException(exception)
    }

    override fun getTAG(): String {
        return "ad-native"
    }

    /**
     * The remote switch decides when it holds a value for the placement name. Otherwise names
     * containing "banner", ignoring case, default to off and others to on. For example,
     * "home_banner" gives false and "home_native" gives true.
     */
    fun isNativeEnabled(placementName: String): Boolean {
        return PreferencesProvider.getPreferences("buss", "native_and_banner_switch")
            .getBoolean(placementName, !placementName.contains("banner", true))
    }

    @JvmStatic
    fun prepareNativeAd(id: String, callback: ((Boolean) -> Unit)? = null) {
        if (AdManager.isClickCooldownActive()) {
            AnalyticsTracker.trackEvent(message = "ad_clicked_time_max_prepare")
            AnalyticsTracker.logEvent("ad_clicked_time_max_prepare", "status" to id)
            return
        }
        AnalyticsTracker.trackEvent(message = "prepare load native:$id")
        if (isNativeEnabled(id).not()) {
            callback?.invoke(false)
            AnalyticsTracker.trackEvent(message = "can not show native:$id")
            return
        }
        if (NativeAdCache.isCached(id).not()) {
            AnalyticsTracker.trackEvent(message = "load native:$id")
            logInfo("load ad, $id")
            NativeAdCache.load(
                placementName = id,
                callback = object : NativeAdLoadCallback {
                    override fun onResult(ok: Boolean) {
                        AnalyticsTracker.trackEvent(message = "load native:$id  result:$ok")
                        logInfo("load ad, $id, result: $ok")
                        callback?.invoke(ok)
                    }
                }
            )
        } else {
            AnalyticsTracker.trackEvent(message = "native has cache:$id")
            callback?.invoke(true)
            logInfo("load has cache, $id")
        }
    }

    /**
     * Returns null under cooldown or when the placement is disabled. The cache is checked again
     * after get, so the preload decision reflects the cache state after the ad has been taken.
     * Passing preload as false skips the refill.
     */
    fun getNativeAd(placementId: String, preload: Boolean = true): NativeAd? {
        if (AdManager.isClickCooldownActive()) {
            AnalyticsTracker.trackEvent(message = "ad_clicked_time_max_prepare")
            AnalyticsTracker.logEvent("ad_clicked_time_max_prepare", "status" to placementId)
            return null
        }
        if (!isNativeEnabled(placementId)) {
            return null
        }
        val curAd = NativeAdCache.get(placementId)
        logInfo("get ad $placementId, cache: ${curAd != null}")
        val hasCache = NativeAdCache.isCached(placementId)
        if (!hasCache && preload) {
            logInfo("preload next")
            prepareNativeAd(placementId)
        }
        return curAd
    }

    /**
     * Returns without calling back when native ads are disabled for the placement.
     */
    fun requestNativeAd(
        placementId: String,
        callback: (useCache: Boolean, ad: NativeAd) -> Unit
    ) {
        if (AdManager.isClickCooldownActive()) {
            AnalyticsTracker.trackEvent(message = "ad_clicked_time_max_prepare")
            AnalyticsTracker.logEvent("ad_clicked_time_max_prepare", "status" to placementId)
            return
        }
        if (!isNativeEnabled(placementId)) {
            return
        }
        val curAd = NativeAdCache.get(placementId)
        AnalyticsTracker.trackEvent(message = "get nat:$placementId  curAd:$curAd")
        logInfo("pick ad $placementId, cache: ${curAd != null}")
        if (curAd != null) {
            AnalyticsTracker.trackEvent(message = "get nat:$placementId  has cache , do show")
            callback.invoke(true, curAd)
            logInfo("preload next, $placementId")
            AnalyticsTracker.trackEvent(message = "get nat:$placementId, start load next")
            NativeAdCache.preload(placementId)
        } else {
            AnalyticsTracker.trackEvent(message = "get nat:$placementId  no cache , do request")
            // The ad loaded here is reported with useCache false, which tells the caller it came
            // from a fresh request.
            NativeAdCache.load(
                placementId,
                object : NativeAdLoadCallback {
                    override fun onResult(ok: Boolean) {
                        logInfo("load ad $placementId, result: $ok")
                        AnalyticsTracker.trackEvent(message = "get nat:$placementId  no cache ,request result:$ok")
                        if (ok) {
                            NativeAdCache.get(placementId)?.let {
                                callback.invoke(false, it)
                            }
                        }
                        // Start loading the next ad shortly after this request completes
                        ClickListenerWrapper.postDelayed(100) {
                            AnalyticsTracker.trackEvent(message = "get nat:$placementId, start load next")
                            logInfo("preload next, $placementId")
                            NativeAdCache.preload(placementId)
                        }
                    }
                })
        }
    }

    // Hides the ad view shortly after a click once the click limit is reached
    fun handleAdClicked(adLayout: View) {
        // While offline the click is not counted and the view stays visible. The view change is
        // posted to the main dispatcher because Android views may only be changed on the main
        // thread.
        if (AdManager.recordClickAndCheckLimit()) {
            GlobalScope.launch(Dispatchers.Main) {
                delay(500L)
                adLayout.visibility = View.GONE
            }
        }
    }
}
