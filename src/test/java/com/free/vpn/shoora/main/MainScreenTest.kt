/*
 * Robolectric tests of what can be reached from the main screen once it is open. firstRun resets
 * AppPref for each test, and every activity made by launch() is recorded in opened so that close()
 * can stop any connection and destroy the screens. Remote settings are written through
 * PreferencesProvider before the screen behaviour that reads them is triggered. connect() and
 * connected() answer the VPN consent inside the poll loop, so the prompt may appear at any point
 * during the wait. The tests read started intents through next() and count dialogs through
 * ShadowDialog to check each outcome.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.app.ActivityThread
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppPref
import app.vpn.common.main.home.dialog.ConnectBoostDialog
import app.vpn.common.main.home.dialog.RateDialog
import com.core.feature.config.remote.PreferencesProvider
import com.free.vpn.shoora.Host
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.turnable.TurntableActivity
import com.free.vpn.shoora.main.widget.AppListHeadView
import com.lib.core.ads.sdk.manager.display.NativeAdCache
import com.lib.core.ads.sdk.manager.model.NativeAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * From the main screen: the app grid and app proxy, the list-head ad cap, back twice, the speed-up offer and update
 * dialog, the buttons and the test result.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val model get() = ConnectModel.instance()

    /** Every test opens the app as on a first run; the guide turns auto-connect off. */
    @Before
    fun firstRun() {
        AppPref.needShowNewUserGuide = true
        AppPref.vpnConnectTimes = 0
    }

    /**
     * JUnit builds a new instance of the class for each test, so this list holds only the current
     * test's screens.
     */
    private val opened = mutableListOf<MainActivity>()

    private fun launch() = Host.launch().also { opened += it }

    /** Disconnects and closes the screens, which would otherwise go on observing the shared ConnectModel. */
    @After
    fun close() {
        if (!model.getState().isUnconnected()) model.stopConnection()
        Host.waitFor { model.getState().isUnconnected() }
        // Destroying the screens goes through instrumentation, so each activity's own onDestroy
        // runs.
        opened.forEach { instrumentation().callActivityOnDestroy(it) }
    }

    private fun instrumentation() = (RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation

    private fun next(): Intent? = shadowOf(Host.app).nextStartedActivity

    /**
     * apply returns the view, so a tap can be chained, as in findViewById(...).click().
     */
    private fun View.click() = apply { performClick() }

    /** The row of [list] whose name view [id] reads [name], past any head view. */
    private fun row(list: RecyclerView, id: Int, name: String): View? = (0 until list.childCount).map(list::getChildAt)
        .firstOrNull { it !is AppListHeadView && it.findViewById<TextView>(id)?.text == name }

    /** Taps Connect and waits for the connected screen; the user agrees to the VPN consent when asked. */
    private fun connect(main: MainActivity) {
        main.findViewById<View>(R.id.btnConnect).click()
        // Fails the test if the Stop button never shows within connected's wait.
        assertTrue(connected(main))
    }

    private fun connected(main: MainActivity) =
        Host.waitFor(20) { Host.answerConsent(main, true); main.findViewById<View>(R.id.btnStop).isShown }

    /**
     * Counts every ConnectBoostDialog shown so far, so the callers compare it with a count taken
     * earlier.
     */
    private fun offers() = ShadowDialog.getShownDialogs().count { it is ConnectBoostDialog }

    /** A phone-sized screen: Robolectric's default height leaves the grid no room. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun connectedGridOpensAppsAndProxyScreenSavesBypass() {
        // A launcher activity named Game is registered with the package manager, so the grid has a
        // known row to tap.
        val game = ComponentName("com.example.game", "com.example.game.Main")
        shadowOf(Host.app.packageManager).run {
            addActivityIfNotPresent(game).nonLocalizedLabel = "Game"
            addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        Host.registerService()
        val main = launch()
        val grid = main.findViewById<RecyclerView>(R.id.appListView)
        // The grid stays hidden until the app is connected.
        assertFalse(grid.isShown)
        connect(main)
        assertTrue(Host.waitFor { grid.isShown && row(grid, R.id.appName, "Game") != null })
        row(grid, R.id.appName, "Game")!!.click()
        assertEquals(game, next()?.component)
        // The tapped package must become the first entry of the recent list, which is stored as a
        // JSON array string.
        assertTrue(AppPref.recentAppList.startsWith("[\"com.example.game\""))

        main.findViewById<View>(R.id.appProxyEntry).click()
        // The proxy screen is built from the intent the entry started, which also takes that
        // intent off the queue.
        val proxy = Robolectric.buildActivity(AppProxyActivity::class.java, next()).setup().get()
        val list = proxy.findViewById<RecyclerView>(R.id.appProxyList)
        assertTrue(Host.waitFor { row(list, R.id.proxyAppName, "Game") != null })
        row(list, R.id.proxyAppName, "Game")!!.findViewById<CheckBox>(R.id.proxyAppCheck).click()
        // Ticking the row's box must leave exactly this one package in noProxyAppSet.
        assertEquals(setOf("com.example.game"), AppPref.noProxyAppSet)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun listHeadAdHidesHalfASecondAfterTheCapClick() {
        // With a click limit of 2, the slot is expected to hide 500 ms after the second click. It
        // is still visible 600 ms after the first click and 400 ms after the second, and gone 600
        // ms after the second.
        PreferencesProvider.getPreferences("buss", "network_status").edit().putInt("click_limit", 2).commit()
        NativeAdCache.put("connect_1_nat", NativeAd())
        Host.registerService()
        val main = launch()
        connect(main)
        var slot: FrameLayout? = null
        // The slot is looked up again on every poll until it holds exactly one child, the ad view.
        assertTrue(Host.waitFor { slot = main.findViewById(R.id.nativeAdLayout); slot?.childCount == 1 })
        val looper = shadowOf(Looper.getMainLooper())
        slot!!.getChildAt(0).click()
        looper.idleFor(Duration.ofMillis(600))
        assertEquals(View.VISIBLE, slot!!.visibility)
        slot!!.getChildAt(0).click()
        looper.idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, slot!!.visibility)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, slot!!.visibility)
    }

    @Test
    fun updateDialogShowsOnceForANewerVersionThenTheRateDialog() {
        val main = launch()
        Host.idle(100)
        // The update dialog has not been shown yet, so its last-shown time is still zero.
        assertEquals(0L, AppPref.lastShowUpdateDialogTime)
        // The newest version code is written only after launch, so the dialog can first appear on
        // the next resume.
        PreferencesProvider.getPreferences("buss", "update").edit().putLong("newest_version_code", 2L).commit()
        // A pause and resume make the screen run its update check again.
        fun resume() = instrumentation().run {
            callActivityOnPause(main)
            callActivityOnResume(main)
            Host.idle(100)
        }
        resume()
        val update = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(update.isShowing && AppPref.lastShowUpdateDialogTime > 0)
        resume()
        // The second resume must not show another AlertDialog, since the last-shown time is now
        // set.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog })
        update.dismiss()
        Host.idle()
        // Dismissing the update dialog must lead on to the rate dialog.
        assertTrue(ShadowDialog.getLatestDialog() is RateDialog)
    }

    @Test
    fun backTwiceGoesHome() {
        val main = launch()
        Host.idle(100)
        // Drains the intents started during launch, so next() sees only what the back presses
        // start.
        while (next() != null) {}
        main.onBackPressed()
        assertEquals(main.getString(R.string.press_exit_tips), ShadowToast.getTextOfLatestToast())
        // The first back press only shows the exit toast and starts nothing.
        assertNull(next())
        main.onBackPressed()
        // The second back press starts the home screen: ACTION_MAIN with CATEGORY_HOME.
        val home = next()!!
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun speedUpOfferFollowsServerTypeAndInterval() {
        val config = PreferencesProvider.getPreferences("buss", "connect_config")
        Host.registerService()
        val main = launch()
        // [serverType, connections before] -> offers shown after connecting (the server is a free one).
        listOf(Triple("vip", 0, 0), Triple("normal", 1, 0), Triple("normal", 2, 1)).forEach { (type, before, shown) ->
            config.edit().putString("speed_up_server_type", type).putInt("speed_up_interval", 1).commit()
            // Cases as checked with an interval of 1: "vip" shows no offer, "normal" after one
            // connection shows none, and "normal" after two shows one.
            AppPref.vpnConnectTimes = before
            // The offers counter never resets, so each case counts only the offers shown since
            // this point.
            val was = offers()
            connect(main)
            // Gives the offer time to appear before counting.
            Host.idle(1000)
            assertEquals("$type after $before", shown, offers() - was)
            // Stops with Yes and waits for the Connect button, so each case starts from an
            // unconnected screen.
            main.findViewById<View>(R.id.btnStop).click()
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialogYes).click()
            assertTrue(Host.waitFor { main.findViewById<View>(R.id.btnConnect).isShown })
        }
    }

    @Test
    fun buttonsOpenTheirScreensAndFailedTestFixes() {
        Host.registerService()
        val main = launch()
        Host.idle(100)
        // Ends holding the last intent started, the NetworkTestActivity one, because mapOf keeps
        // insertion order.
        var test: Intent? = null
        mapOf(
            R.id.btnSetting to SettingActivity::class.java, R.id.btnTurntable to TurntableActivity::class.java,
            R.id.serverView to ServerSelectActivity::class.java, R.id.layoutTest to NetworkTestActivity::class.java
        ).forEach { (id, screen) ->
            main.findViewById<View>(id).click()
            test = next()
            assertEquals(screen.name, test?.component?.className)
        }
        val progress = main.findViewById<View>(R.id.connectProgressLayout)
        // The result is delivered for the test screen's intent. EXTRA_RESULT 1 must leave the
        // connect progress hidden after 500 ms, while 2 must start a connect that shows the
        // progress and then connects.
        shadowOf(main).receiveResult(test, Activity.RESULT_OK, Intent().putExtra("EXTRA_RESULT", 1))
        Host.idle(500)
        assertFalse(progress.isShown)
        shadowOf(main).receiveResult(test, Activity.RESULT_OK, Intent().putExtra("EXTRA_RESULT", 2))
        assertTrue(Host.waitFor { model.getState().isConnecting() && progress.isShown })
        assertTrue(connected(main))
    }
}
