/*
 * Robolectric tests of the launch path through SplashActivity. Each test starts from a first-run
 * state that firstRun sets and restore undoes, because AppPref keeps its values across the
 * sandbox. guide() waits for SDK init to end, builds the splash from the package's launcher
 * intent, and checks that the guide is shown. The tests then tap the splash's views and read
 * next() to see which activity, if any, was started. The SDK-failure test corrupts a remote
 * setting and re-runs init, and its finally block restores the setting so later tests get a
 * working SDK again.
 */
package com.free.vpn.shoora

import android.content.Intent
import app.init.InitHelper
import app.util.AppPref
import com.core.feature.config.remote.PreferencesProvider
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.PrivacyActivity
import com.free.vpn.shoora.main.SplashActivity
import com.lib.core.ads.sdk.manager.display.NativeAdCache
import com.lib.core.ads.sdk.manager.model.FullScreenNativeAd
import com.vpnsdk.lib.core.VpnCore
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Failed SDK init, the first-run guide, the open ad, the splash on coming back to the app. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    // AppPref keeps the first app's preferences for the whole sandbox: start from a first run, then put them back.
    private var saved = true to 0

    @Before
    fun firstRun() {
        // The pair is taken before anything is overwritten, so restore can put back the previous
        // values even after a test changes them, as guideNeedsAgreementThenOpensMain does when it
        // clears the guide flag.
        saved = AppPref.needShowNewUserGuide to AppPref.vpnConnectTimes
        // A guide flag of true with zero connections is the state in which guide() expects
        // newUserLayout to be shown.
        AppPref.needShowNewUserGuide = true
        AppPref.vpnConnectTimes = 0
    }

    @After
    fun restore() {
        AppPref.needShowNewUserGuide = saved.first
        AppPref.vpnConnectTimes = saved.second
    }

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * yields the next start and null once the queue is empty; assertNull(next()) therefore means
     * nothing more was started.
     */
    private fun next(): Intent? = shadowOf(Host.app).nextStartedActivity

    /** The launcher's splash, resumed, showing the first-run guide. */
    private fun guide(): ActivityController<SplashActivity> {
        // The splash is built only after InitHelper.vpnStatus leaves 0, so it sees a finished
        // init; the tests expect -1 after a failure and 1 after a success. The result of the wait
        // is not asserted here.
        Host.waitFor { InitHelper.vpnStatus != 0 }
        // The !! fails the test outright if the package has no launcher activity.
        val launcher = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        // setup() takes the splash through create, start, post-create, resume and visible, so its
        // views are laid out before they are tapped.
        val controller = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        Host.idle(100)
        // isShown is true only when the layout and all its ancestors are visible in an attached
        // window.
        assertTrue(controller.get().newUserLayout.isShown)
        return controller
    }

    @Test
    fun failedSdkInitShowsToastAndFinishesSplash() {
        // Let this app's own SDK init end, then the remote config gives a malformed interval.
        assertTrue(Host.waitFor { runCatching { VpnCore.app === Host.app }.getOrDefault(false) })
        // Lets any work still queued by the finished init run before the config is changed
        // underneath it.
        Host.idle(100)
        val remote = PreferencesProvider.getPreferences("buss", "app")
        // commit() writes synchronously, so the non-numeric interval is in place before initVpnSdk
        // reads it on the next line.
        remote.edit().putString("interval_seconds", "x").commit()
        try {
            // Re-running init under the malformed interval is expected to leave the status at -1,
            // which is the failure path the splash must handle.
            InitHelper.initVpnSdk()
            assertEquals(-1, InitHelper.vpnStatus)
            val splash = guide().get()
            splash.agreeCheckBox.isChecked = true
            // With init failed, agreeing and tapping enter must show the failure toast, finish the
            // splash and start no activity.
            splash.enterTv.performClick()
            Host.idle()
            assertEquals(splash.getString(R.string.splash_failed_finish), ShadowToast.getTextOfLatestToast())
            assertTrue(splash.isFinishing)
            assertNull(next())
        } finally {
            // The key is removed and init re-run even when an assertion fails, and the check after
            // the block confirms that the status is back at 1.
            remote.edit().remove("interval_seconds").commit()
            InitHelper.initVpnSdk()
        }
        assertEquals(1, InitHelper.vpnStatus)
    }

    @Test
    fun filledOpenAdShowsOverTheSplashWhichGoesOnWhenItCloses() {
        // Skipping the guide sends the splash straight to its ad path.
        AppPref.needShowNewUserGuide = false
        // With an ad already in the cache under this key, the test expects a dialog over the
        // splash without any loading.
        NativeAdCache.put("app_open_ad", FullScreenNativeAd())
        val splash = Host.splash()
        Host.idle(100)
        val ad = ShadowDialog.getLatestDialog()
        assertTrue(ad.isShowing && !splash.isFinishing)
        // Dismissing the ad dialog is what lets the splash go on and finish.
        ad.dismiss()
        Host.idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun guideNeedsAgreementThenOpensMain() {
        val splash = guide().get()
        // Tapping enter before agreeing must only show the policy toast: the splash stays, nothing
        // is started and the guide flag stays set.
        splash.enterTv.performClick()
        assertEquals(splash.getString(R.string.report_private_policy_tips), ShadowToast.getTextOfLatestToast())
        assertFalse(splash.isFinishing)
        assertNull(next())
        assertTrue(AppPref.needShowNewUserGuide)

        splash.privatePolicyTv.performClick()
        // The policy link starts PrivacyActivity, and the intent is taken off the queue here.
        assertEquals(PrivacyActivity::class.java.name, next()?.component?.className)

        assertTrue(splash.selectedIv.isSelected)
        // After agreeing, enter starts MainActivity with the action "connect", clears the guide
        // flag and finishes the splash.
        splash.agreeCheckBox.isChecked = true
        splash.enterTv.performClick()
        val main = next()!!
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("connect", main.action)
        assertFalse(AppPref.needShowNewUserGuide)
        assertTrue(splash.isFinishing)
        // the next launch goes on without the guide
        val relaunch = Host.splash()
        Host.idle(100)
        // A relaunch with the flag now false must not show the guide layout.
        assertFalse(relaunch.newUserLayout.isShown)
    }

    @Test
    fun comingBackShowsTheSplashOncePerTrigger() {
        Host.registerService()
        val splash = guide()
        splash.get().selectedLayout.performClick()
        splash.get().agreeCheckBox.isChecked = true
        splash.get().enterTv.performClick()
        // MainActivity is built from the intent the splash started, which also takes that intent
        // off the queue.
        val main = Robolectric.buildActivity(MainActivity::class.java, next()).setup()
        splash.pause().stop().destroy()
        // Destroying the splash must not start anything further.
        assertNull(next())

        main.pause().stop()
        // Stopping main must make shouldShowSplashAd true in time, and the later resume then
        // starts the back splash.
        assertTrue(Host.waitFor { SplashActivity.shouldShowSplashAd(main.get()) })
        main.start().resume()
        val back = next()!!
        assertEquals(SplashActivity::class.java.name, back.component?.className)

        // The back splash covers the main screen and closes by itself; returning from it is no new trigger.
        val again = Robolectric.buildActivity(SplashActivity::class.java, back).setup()
        main.pause().stop()
        // The back splash finishes by itself, while main is stopped underneath it.
        assertTrue(Host.waitFor { again.get().isFinishing })
        assertTrue(Host.waitFor { SplashActivity.shouldShowSplashAd(main.get()) })
        main.start().resume()
        again.pause().stop().destroy()
        // Although shouldShowSplashAd was true again, resuming main after the back splash starts
        // nothing, so one trip to the background yields one splash.
        assertNull(next())
    }
}
