package app.vpn.common.main.ads

import android.util.Log
import app.ad.AdManager
import com.core.feature.config.remote.PreferencesProvider
import com.lib.core.ads.sdk.manager.display.NativeAdCache

/** The main screen's ads after connecting: placements from remote config, with defaults. */
object AdController {
    private fun prefs() = PreferencesProvider.getPreferences("buss", "home_ad")

    /** Answers the first connected native placement that has an ad, or false and "". */
    fun getConnectedNativePlacement(callback: (Boolean, String) -> Unit) {
        val placement = (prefs().getString("connected_native", null) ?: "connect_1_nat,connect_2_nat")
            .split(",").firstOrNull { NativeAdCache.hasAd(it) }
        callback(placement != null, placement ?: "")
    }

    fun log(msg: String) {
        Log.d("AdController", msg)
    }

    fun isSpeedUpOfferEnabled(): Boolean = prefs().getBoolean("speed_up_offer", true)

    /** Reward ad placement of the speed-up offer. */
    fun getSpeedUpPlacement(): String = prefs().getString("speed_up_placement", null) ?: "speedup_rew"

    /** Loads again the interstitials shown after connecting and the speed-up ad. */
    fun reload() = AdManager.loadInterstitialAds(listOf("connect_1_int", "connect_2_int", "connect_3_int", getSpeedUpPlacement()))
}
