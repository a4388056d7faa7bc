/*
 * Initializes the ad SDK and gates every interstitial prepare, load and show behind a click
 * counter stored in AppPref. initAdSdk reads the mediation server URL from preferences, starts the
 * SDK and sets adConfigVersion to 3, which reportAdClickExceptionIfNeed later uses as its fallback
 * threshold. Each entry point first asks isClickCooldownActive and, if it holds, logs analytics
 * and stops. Clicks on a shown interstitial go through recordClickAndCheckLimit, which rewrites
 * the same "time#count" string that the cooldown check reads. interstitialSerial chooses between
 * one serial mediation load and per-placement preparation.
 */
package app.ad

import android.app.Activity
import android.content.Context
import com.free.vpn.common.util.AdLogger
import com.free.vpn.common.util.PreferenceHolder
import com.free.vpn.shoora.VpnApplication
import com.free.vpn.shoora.core.config.NetworkStatus
import app.vpn.common.main.home.stat.AnalyticsTracker
import app.vpn.common.main.home.stat.EventTracker
import app.util.AppPref
import com.lib.core.ads.base.config.settings.AdSettings
import com.lib.core.ads.mediation.core.interstitial.AdMediation
import com.lib.core.ads.sdk.manager.AdSdkConfig
import com.lib.core.ads.sdk.manager.AdSdkProvider
import com.lib.core.ads.sdk.manager.display.NativeAdShower
import com.lib.core.ads.sdk.model.context.AdSdkContext
import com.core.feature.service.locator.ServiceLocator
import com.core.feature.config.remote.PreferencesProvider
import com.lib.core.time.ext.isOlderThan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The logging overrides delegate explicitly to AdLogger's implementations under the fixed tag
 * "ad-manager". Persisted fields use the PreferenceHolder store opened with "ad" and "buss".
 */
object AdManager : PreferenceHolder("ad", "buss"), AdLogger {
    override fun logDebug(text: String) {
        super<AdLogger>.logDebug(text)
    }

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
        return "ad-manager"
    }

    /**
     * Wall-clock milliseconds of the latest interstitial click, written by the click handler in
     * showInterstitialAd. It stays 0 until the first click in this process.
     */
    var lastClickTime = 0L

    /**
     * Persisted flag, true by default, read by loadInterstitialAds to pick serial or parallel
     * loading.
     */
    var interstitialSerial by boolPref("interstitial_serial", true)

    /**
     * If no AdSdkProvider is registered, initialize is skipped through the safe call, but preload
     * is still disabled and the config version is still set. An exception from the builder or
     * initialize is logged, and the two steps after it are then skipped.
     */
    fun initAdSdk(context: Context) {
        val adSdkProvider: AdSdkProvider? = ServiceLocator.get(AdSdkProvider::class.java)
        val url = PreferencesProvider.getPreferences("buss", "ad").getString(
            "config_url",
            "https://api.vpn-service.example/vapi/adserver/mediation/get"
        )
        try {
            val conf = AdSdkConfig.Builder().run {
                setSettings(AdSdkContext(context))
                setTestMode(false)
                setLogEnabled(false)
                setServerUrl(url)
                setTestMode(false)
                build()
            }
            adSdkProvider?.initialize(conf)

            AdMediation.setPreloadEnabled(false)

            // Read by reportAdClickExceptionIfNeed as its default click threshold when no remote
            // value exists.
            AdSettings.adConfigVersion = 3
        } catch (e: Exception) {
            log("error", e)
        }
    }

    fun isPlacementReady(placementId: String): Boolean {
        return AdMediation.isReady(placementId)
    }

    /**
     * Returns false while offline, so no cooldown applies then. With a limit of 3 and a stored
     * "T#3" where T.isOlderThan() holds, it returns true; with "T#2" it returns false.
     */
    fun isClickCooldownActive(): Boolean {
        if (NetworkStatus.isNetworkAvailable().not()) return false
        // Stored as "<first click time>#<click count>"
        val parts = AppPref.adClickedCount.split("#")
        val from = parts[0].toLong()
        val count = parts[1].toInt()
        return from.isOlderThan() && count >= NetworkStatus.getClickLimit()
    }

    /**
     * Under cooldown only the callback receives false and nothing is preloaded. Otherwise the
     * callback, if given, is registered through prepare, and preload runs in either case.
     */
    fun prepareInterstitialAd(placementId: String, callback: ((Boolean) -> Unit)? = null) {
        if (isClickCooldownActive()) {
            AnalyticsTracker.trackEvent(message = "ad_clicked_time_max_prepare")
            AnalyticsTracker.logEvent("ad_clicked_time_max_prepare", "status" to placementId)
            callback?.invoke(false)
            return
        }

        logInfo("prepareInterstitialAd: $placementId")
        if (callback != null) {
            AdMediation.prepare(
                placement = placementId,
                onResult = callback,
            )
        }

        AdMediation.preload(placementId)
    }

    /**
     * The parallel path calls prepareInterstitialAd without a callback, so each placement is only
     * preloaded and the cooldown is checked again for each one.
     */
    fun loadInterstitialAds(placementIds: List<String>) {
        if (isClickCooldownActive()) {
            AnalyticsTracker.trackEvent(message = "ad_clicked_time_max_prepare")
            AnalyticsTracker.logEvent("ad_clicked_time_max_prepare", "status" to placementIds.toString())
            return
        }
        if (interstitialSerial) {
            logDebug("load interstitial serial: ${placementIds.size}")
            AdMediation.loadSerial(placementIds)
        } else {
            logDebug("load interstitial parallel")
            placementIds.forEach {
                logInfo("load interstitial: $it")
                prepareInterstitialAd(it)
            }
        }
    }

    /**
     * Returns false under cooldown, when mediation reports the ad as not shown, or when any
     * Throwable escapes the show call.
     */
    fun showInterstitialAd(placementId: String): Boolean {
        if (isClickCooldownActive()) {
            AnalyticsTracker.trackEvent(message = "ad_clicked_time_max_show")
            AnalyticsTracker.logEvent("ad_clicked_time_max_show", "status" to placementId)
            return false
        }
        var result = false
        AnalyticsTracker.trackEvent(message = "--show int:$placementId")
        try {
            // The click handler counts the click first and closes the ad activity once the limit
            // is reached. It then reports the click count and stamps lastClickTime.
            val shown = AdMediation.showInterstitial(
                placement = placementId,
                forcePreload = null,
                forceReuse = false,
                clickHandler = { clickCount: Int ->
                    if (recordClickAndCheckLimit()) {
                        VpnApplication.getInstance().finishAdActivityIfNeed()
                    }

                    reportAdClickExceptionIfNeed(clickCount)

                    lastClickTime = System.currentTimeMillis()
                    EventTracker.track("clicked_int_ad")
                },
            )
            AnalyticsTracker.trackEvent(message = "--show int:$placementId  show result:$shown")
            if (shown) {
                logInfo("showInterstitialAd: $placementId")
            }
            result = shown
        } catch (e: Throwable) {
            AnalyticsTracker.trackEvent(message = "--show int:$placementId  show error:${e.message}")
            log("showInterstitialAd error", e)
        }

        return result
    }

    /**
     * Under cooldown the callback is never invoked, so the caller must not rely on it to continue.
     */
    fun showInterstitialAdWithCallback(
        activity: Activity,
        placementId: String,
        callback: () -> Unit,
    ) {
        if (isClickCooldownActive()) {
            AnalyticsTracker.trackEvent(message = "ad_clicked_time_max_show")
            AnalyticsTracker.logEvent("ad_clicked_time_max_show", "status" to placementId)
            return
        }
        NativeAdShower.showAd(
            activity,
            placementId,
            InterstitialCallback(callback),
        )
    }

    /**
     * Runs on Dispatchers.Default. The threshold falls back to adConfigVersion, which is 3 after
     * initAdSdk; with that value, a clickCount of 4 logs ad_click_exception and 3 does not.
     */
    fun reportAdClickExceptionIfNeed(clickCount: Int) {
        // The work runs on GlobalScope, so the preference read stays off the caller's thread and
        // the caller neither waits for it nor sees its errors.
        GlobalScope.launch(Dispatchers.Default) {
            val baseValue = PreferencesProvider
                .getPreferences("ad_ctr_control", "interstitial_auto_close")
                .getInt(
                    "close_after_click",
                    AdSettings.adConfigVersion
                )
            if (clickCount > baseValue) {
                AnalyticsTracker.logEvent("ad_click_exception", "status" to clickCount.toString())
            }
        }
    }

    /**
     * Returns false while offline without counting the click. If the stored start time T passes
     * isOlderThan, the count grows in place: "T#2" becomes "T#3". Otherwise a new window starts as
     * "now#1". The result is true once the new count reaches NetworkStatus.getClickLimit(); with a
     * limit of 3 that is the third click.
     */
    fun recordClickAndCheckLimit(): Boolean {
        if (NetworkStatus.isNetworkAvailable().not()) return false
        // Stored as "<first click time>#<click count>"
        val parts = AppPref.adClickedCount.split("#")
        val from = parts[0].toLong()
        val lastCount = parts[1].toInt()
        val count: Int
        // Keeping the original start time means the window is not extended by later clicks.
        if (from.isOlderThan()) {
            count = lastCount + 1
            AppPref.adClickedCount = "$from#$count"
        } else {
            count = 1
            AppPref.adClickedCount = "${System.currentTimeMillis()}#$count"
        }
        AnalyticsTracker.trackEvent(
            message = "---adclick--- config times:${NetworkStatus.getClickLimit()}  times:${AppPref.adClickedCount}"
        )
        return count >= NetworkStatus.getClickLimit()
    }

    /** Called when the main screen resumes; logged only. */
    fun onResumed() {
        logInfo("onResumed")
    }

    /** Ads are removed only by a purchase, and none is made here: always false. */
    fun isAdRemoved(): Boolean = false
}
