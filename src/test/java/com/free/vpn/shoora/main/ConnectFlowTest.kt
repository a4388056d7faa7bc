/*
 * Robolectric tests of MainActivity's connect flow against the process-wide ConnectModel and the
 * VpnAppService that open() registers. A test opens the screen, optionally rewriting its launch
 * intent, taps buttons by view id, and answers the system VPN consent through Host.answerConsent.
 * It then polls the model state together with the visibility of the Connect and Stop buttons.
 * firstRun pauses the Choreographer so that only step() moves the main looper's clock, which lets
 * the auto-connect tests check the countdown text at exact times. tearDown stops any connection
 * and clears the current server, because the model outlives each test's application.
 */
package com.free.vpn.shoora.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.util.AppPref
import app.vpn.common.main.home.helper.SpeedFormatter
import app.vpn.common.main.home.helper.ConnectTimeHelper
import com.free.vpn.shoora.Host
import com.free.vpn.shoora.R
import com.free.vpn.shoora.VpnAppService
import com.free.vpn.shoora.main.model.ConnectModel
import com.miderex.sdk.exposed.model.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Connect and traffic, stop, refused consent and revoke, the autoconnect deep link, auto-connect on resume; a failed fetch. */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    /**
     * Set by open(), so every test must call open() before using main or service.
     */
    private lateinit var main: MainActivity
    private lateinit var service: VpnAppService
    /**
     * A getter, so each use fetches ConnectModel.instance() again instead of keeping a copy in the
     * test.
     */
    private val model get() = ConnectModel.instance()

    /**
     * prepare gets the main intent before launch and returns the one to use; the default passes it
     * through unchanged.
     */
    private fun open(prepare: (Intent) -> Intent = { it }) {
        service = Host.registerService()
        main = Host.launch(mainIntent = prepare)
    }

    private fun shown(id: Int) = main.findViewById<View>(id).isShown
    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    /**
     * Wrapped in assertTrue, so a consent prompt that never appears within the wait fails the
     * test.
     */
    private fun consent(yes: Boolean) = assertTrue(Host.waitFor(20) { Host.answerConsent(main, yes) })
    /**
     * The model's state, a shown Stop button and a hidden Connect button must all hold at once, so
     * a state change without the button swap still fails.
     */
    private fun connected() = Host.waitFor(20) { model.getState().isConnected() && shown(R.id.btnStop) && !shown(R.id.btnConnect) }
    /**
     * Advances the paused main looper's clock by ms and runs each task that falls due within that
     * time.
     */
    private fun step(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Yields null unless the latest dialog is still showing and has a dialogTitle view, so a
     * dismissed dialog never matches.
     */
    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.dialogTitle)?.text?.toString()

    private fun connect() {
        click(R.id.btnConnect)
        consent(true)
        assertTrue(connected())
    }

    /**
     * A first run each time (the preferences object outlives a test's application); only the test
     * moves the clock (running animations' frames would move it on their own).
     */
    @Before
    fun firstRun() {
        AppPref.needShowNewUserGuide = true
        AppPref.vpnConnectTimes = 0
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        // Only a live or pending connection is stopped, and the wait that follows must see the
        // model unconnected before the next test.
        if (!model.getState().isUnconnected()) model.stopConnection()
        assertTrue(Host.waitFor(20) { model.getState().isUnconnected() })
        // Clears any server a test set, such as the unreachable one in
        // failedServerFetchRetriesOnceThenErrorDialog.
        model.setCurrentServer(null)
    }

    @Test
    fun connectShowsConnectedState() {
        open()
        assertTrue(shown(R.id.btnConnect) && !shown(R.id.btnStop))
        connect()
        assertTrue(shown(R.id.layoutSpeed))
    }

    @Test
    fun connectedScreenFollowsTheServiceTrafficAndClock() {
        open()
        connect()
        // The expected text comes from SpeedFormatter itself, so the assertion checks that the
        // screen follows the traffic counter and not the exact format; 8192 is the received-bytes
        // total given to the shadow.
        ShadowTrafficStats.setTotalRxBytes(8192)
        val download = main.findViewById<TextView>(R.id.textDownloadSpeed)
        assertTrue(Host.waitFor { download.text.toString() == SpeedFormatter.formatSpeed(8192) })
        // The connect-time clock must leave 00:00:00 while connected.
        assertTrue(Host.waitFor { main.findViewById<TextView>(R.id.textConnectTime).text.toString() != "00:00:00" })
    }

    @Test
    fun revokeWhileConnectedRetriesOnceThenErrorDialog() {
        open()
        connect()
        // A non-null prepare result makes VpnService.prepare report that consent is needed again.
        ShadowVpnService.setPrepareResult(Intent()) // the system took the consent with the VPN
        // onRevoke is called on the service directly, as the system would call it.
        service.onRevoke()
        consent(false) // the silent retry asks again
        assertTrue(Host.waitFor(20) { dialogTitle() == main.getString(R.string.connection_failed) })
    }

    @Test
    fun stopAsksFirstNoStaysYesDisconnects() {
        open()
        connect()
        click(R.id.btnStop)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogNo).performClick()
        // assertFalse over the whole wait checks that the state stays connected after No, not
        // merely that it is connected once.
        assertFalse(Host.waitFor(2) { !model.getState().isConnected() })
        assertTrue(shown(R.id.btnStop))
        click(R.id.btnStop)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogYes).performClick()
        assertTrue(Host.waitFor(20) { model.getState().isUnconnected() && shown(R.id.btnConnect) && !shown(R.id.btnStop) })
    }

    @Test
    fun refusedConsentRetriesOnceThenErrorDialogWhoseRetryConnects() {
        open()
        click(R.id.btnConnect)
        consent(false)
        consent(false) // the silent retry asks again
        assertTrue(Host.waitFor { dialogTitle() == main.getString(R.string.connection_failed) })
        // Yes on the error dialog retries the connect, which asks for consent again.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogYes).performClick()
        consent(true)
        assertTrue(connected())
    }

    @Test
    fun autoconnectDeepLinkConnects() {
        // Only the data Uri on the launch intent is set here; no button is tapped, so the connect
        // must start from the link itself.
        open { it.setData(Uri.parse("norderel://autoconnect?from=x")) }
        consent(true)
        assertTrue(connected())
    }

    @Test
    fun autoConnectOnResumeCountsDownThenConnects() {
        // Arms auto-connect before the activity is created, so its first resume starts the
        // countdown.
        open { ConnectTimeHelper.markInitialized(true); ConnectTimeHelper.refresh(); it }
        val button = main.findViewById<TextView>(R.id.btnConnect)
        // Worked times: at 1400 ms the button still reads to_connect, at 1600 ms it reads 3s, at
        // 2600 ms 2s and at 3600 ms 1s.
        step(1400)
        assertEquals(main.getString(R.string.to_connect), button.text.toString())
        for (n in 3 downTo 1) {
            step(if (n == 3) 200 else 1000)
            assertEquals(main.getString(R.string.auto_connect_time, "${n}s"), button.text.toString())
        }
        assertTrue(model.getState().isUnconnected())
        // At 4600 ms the countdown ends: the label returns to to_connect, the model is connecting,
        // and auto-connect turns itself off.
        step(1000)
        assertEquals(main.getString(R.string.to_connect), button.text.toString())
        assertTrue(model.getState().isConnecting())
        assertFalse(ConnectTimeHelper.isEnabled())
        consent(true)
        assertTrue(connected())
    }

    @Test
    fun autoConnectPausedDuringCountdownStartsAgainOnResume() {
        open { ConnectTimeHelper.markInitialized(true); ConnectTimeHelper.refresh(); it }
        val button = main.findViewById<TextView>(R.id.btnConnect)
        val threeSeconds = main.getString(R.string.auto_connect_time, "3s")
        // 1600 ms after the resume, the countdown shows 3s, the same as in the previous test.
        step(1600)
        assertEquals(threeSeconds, button.text.toString())
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        // 3000 ms would take a running countdown past zero, so an unconnected model shows that the
        // pause cancelled it.
        step(3000)
        assertTrue(model.getState().isUnconnected())
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        // After the resume the countdown starts over: 1600 ms later it reads 3s again, not a later
        // count.
        step(1600)
        assertEquals(threeSeconds, button.text.toString())
        ConnectTimeHelper.start() // used up, as the countdown's connect would; the preferences outlive this test
    }

    @Test
    fun failedServerFetchRetriesOnceThenErrorDialog() {
        open()
        // A server the model is expected not to be able to fetch; it is set as current before the
        // tap, so the connect uses it.
        model.setCurrentServer(Server(0, "Nowhere", "Nowhere", "XX", false, 999, null, null))
        click(R.id.btnConnect)
        consent(true)
        val tips = main.findViewById<TextView>(R.id.connectProgressTitle)
        // The progress title must show this exact text during the retry, before the error dialog
        // appears.
        assertTrue(Host.waitFor(20) { tips.text.toString() == "Oops! Server Missing…" })
        assertTrue(Host.waitFor(20) { dialogTitle() == main.getString(R.string.connection_failed) })
        assertTrue(model.getState().isUnconnected())
    }
}
