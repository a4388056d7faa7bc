/*
 * Robolectric tests drive AdManager and AdNativeManager through the ad SDK's cache and mediation
 * and the remote-config preferences. Each test first seeds state, such as a filled placement, a
 * stored window start and count, a cached NativeAd or a switch. It then checks callbacks, return
 * values and what the managers write back. The click limit is set to 3 around every test.
 */
package app.ad

import android.content.Context
import android.net.ConnectivityManager
import android.view.ViewGroup
import app.util.AppPref
import com.core.feature.config.remote.PreferencesProvider
import com.free.vpn.shoora.Host
import com.lib.core.ads.mediation.core.interstitial.AdMediation
import com.lib.core.ads.sdk.manager.display.NativeAdCache
import com.lib.core.ads.sdk.manager.model.NativeAd
import com.norderel.feature.ad.admob.adapter.activity.FullAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The "time#count" click cap of AdManager and AdNativeManager's switch and cache, through the ad SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    private val placement = "back_1_int"

    /** The click count and time outlive a test (AppPref and AdManager are process-wide): reset both ways. */
    @Before
    @After
    fun reset() {
        // commit writes at once, so the managers read a limit of 3.
        PreferencesProvider.getPreferences("buss", "network_status").edit().putInt("click_limit", 3).commit()
        AppPref.adClickedCount = "0#0"
        AdManager.lastClickTime = 0L
    }

    @Test
    fun capBlocksShowAndPrepareWhileItsWindowRunsAndOfflineNeverCounts() {
        val now = System.currentTimeMillis()
        AdMediation.fill(placement)
        var prepared: Boolean? = null
        // Count 3 equals that limit and the window began now, so the cap is in force.
        AppPref.adClickedCount = "$now#3"
        AdManager.prepareInterstitialAd(placement) { prepared = it }
        // prepared stays null if the callback never runs, so false here proves it ran and refused.
        assertEquals(false, prepared)
        assertFalse(AdManager.showInterstitialAd(placement))

        // An expired window blocks nothing, and the next click starts a new one at 1.
        AppPref.adClickedCount = "${now - 24 * 3600_000L - 1}#3"
        // The window began one ms more than a day ago, so prepare succeeds although the count is
        // still 3.
        AdManager.prepareInterstitialAd(placement) { prepared = it }
        assertEquals(true, prepared)
        // false means this click stays under the limit.
        assertFalse(AdManager.recordClickAndCheckLimit())
        val (from, count) = AppPref.adClickedCount.split("#")
        assertTrue(from.toLong() >= now)
        assertEquals("1", count)

        // Offline the cap never applies and clicks are not counted.
        val cm = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network makes the app see itself offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        AppPref.adClickedCount = "$now#3"
        assertFalse(AdManager.recordClickAndCheckLimit())
        assertEquals("$now#3", AppPref.adClickedCount)
        // Show succeeds though the stored window is live and full.
        assertTrue(AdManager.showInterstitialAd(placement))
    }

    @Test
    fun thirdClickClosesTheAdScreen() {
        AdMediation.fill(placement)
        assertTrue(AdManager.showInterstitialAd(placement))
        // FullAdActivity is built from the intent that the show started.
        val intent = shadowOf(Host.app).nextStartedActivity
        val screen = Robolectric.buildActivity(FullAdActivity::class.java, intent).setup()
        val ad = screen.get()
        val view = ad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        repeat(2) { view.performClick() }
        assertFalse(ad.isFinishing)
        view.performClick()
        assertTrue(ad.isFinishing)
        screen.pause().stop().destroy() // the app counts open ad screens across tests
    }

    @Test
    fun bannerPlacementIsOffUnlessSwitchedOn() {
        // An ad is cached, so only the switch can block the placement.
        NativeAdCache.put("home_banner", NativeAd())
        var prepared: Boolean? = null
        AdNativeManager.prepareNativeAd("home_banner") { prepared = it }
        assertEquals(false, prepared)
        assertNull(AdNativeManager.getNativeAd("home_banner", false))
        // Storing true under the placement's name turns the switch on.
        PreferencesProvider.getPreferences("buss", "native_and_banner_switch").edit().putBoolean("home_banner", true).commit()
        assertNotNull(AdNativeManager.getNativeAd("home_banner", false))
    }

    @Test
    fun cachedNativeAdIsHandedOverAndTheNextPreloaded() {
        val cached = NativeAd()
        NativeAdCache.put("connect_1_nat", cached)
        var got: Pair<Boolean, NativeAd>? = null
        // The callback gets whether the cache was used and which ad.
        AdNativeManager.requestNativeAd("connect_1_nat") { useCache, ad -> got = useCache to ad }
        assertEquals(true to cached, got)
        // Handing out the cached ad also preloads the next one for this placement.
        assertTrue("connect_1_nat" in NativeAdCache.preloaded)
    }
}
