/*
 * Drives the VPN core and VpnAppService end to end under Robolectric. Each test first waits for
 * the SDK set-up to finish, then registers the service and installs a Recorder as the core's
 * listener, which captures consent answers, state changes and failure codes. The tests act through
 * VpnCore calls or through the service's own binder. They then poll with Host.waitFor until the
 * recorded states, the service's running state or its resources match. ShadowVpnService's prepare
 * result decides whether consent is needed, and ShadowVpnServiceBuilder's static lists capture
 * what the tunnel builder was given.
 */
package com.miderex.core

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.data.files.SocketFiles
import app.dns.DnsStore
import app.init.InitHelper
import app.util.AppPref
import app.vpn.common.main.home.helper.SpeedFormatter
import com.free.vpn.shoora.Host
import com.free.vpn.shoora.R
import com.free.vpn.shoora.VpnAppService
import com.free.vpn.shoora.host.ShadowVpnServiceBuilder
import com.miderex.core.BaseVpnService.Companion.PROXY_HOST_MODE_BLACK_LIST
import com.miderex.core.BaseVpnService.Companion.PROXY_HOST_MODE_WHITE_LIST
import com.miderex.core.BaseVpnService.Companion.RUNNING_STATE_CONNECTED
import com.miderex.core.BaseVpnService.Companion.RUNNING_STATE_DISCONNECTING
import com.miderex.core.BaseVpnService.Companion.RUNNING_STATE_STOPPED
import com.miderex.core.BaseVpnService.Companion.STOP_REASON_ESTABLISH_ERROR
import com.miderex.core.BaseVpnService.Companion.STOP_REASON_PERMISSION_FAIL
import com.miderex.sdk.PrepareChannel
import com.miderex.sdk.exposed.model.Server
import com.vpnsdk.lib.core.VpnCore
import com.vpnsdk.lib.core.VpnListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tunnel.core.engine.dns.Cache
import tunnel.core.engine.dns.HostRouter
import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK and VpnAppService as the app drives them: VpnCore after InitHelper, the real binder. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    /**
     * Answers each consent request by sending the consent flag into the prepare channel without
     * suspending. States and failure codes go into copy-on-write lists because the callbacks can
     * arrive on other threads while the test is iterating over them.
     */
    private class Recorder : VpnListener {
        /**
         * Set to false to refuse the VPN permission on the next request.
         */
        var consent = true
        val states = CopyOnWriteArrayList<Int>()
        val failed = CopyOnWriteArrayList<Int>()
        override fun onRequestPermission(channel: PrepareChannel) { channel.channel.trySend(consent) }
        override fun onConnected() {}
        override fun onStateChanged(state: Int) { states += state }
        override fun onConnectFailed(code: Int) { failed += code }
        override fun onConnectionClosed(code: Int) {}
        override fun onTraffic(upload: Long, download: Long, duration: Long) {}
        override fun onAction(action: String) {}
    }

    /**
     * A getter, so each use reads whatever Host.app holds at that moment.
     */
    private val app get() = Host.app
    private val rec = Recorder()
    private lateinit var service: VpnAppService

    @Before
    fun setUp() {
        // Both conditions must hold: InitHelper reports vpnStatus 1, and VpnCore holds this same
        // application. Otherwise later connect calls would not reach an initialised core.
        assertTrue(Host.waitFor { InitHelper.vpnStatus == 1 && VpnCore.app === app })
        service = Host.registerService()
        VpnCore.setListener(rec)
    }

    /**
     * Clears the listener so that a later test's core does not report into this test's recorder.
     */
    @After
    fun tearDown() = VpnCore.setListener(null)

    private fun connect() {
        // A null prepare result means consent is already granted, so connect needs no permission
        // prompt.
        ShadowVpnService.setPrepareResult(null)
        // A null server lets the core choose; connectReachesConnectedThroughTheBinder expects it
        // to pick server id 1.
        VpnCore.connect(app, null)
        assertTrue(Host.waitFor(20) { VpnCore.isConnected() })
    }

    /**
     * Binds with the service's bind action and wraps the returned IBinder as the AIDL interface,
     * as an outside client would.
     */
    private fun binder() = IVpnServiceInterface.Stub.asInterface(
        service.onBind(Intent(app, VpnAppService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND"))
    )!!

    @Test
    fun connectReachesConnectedThroughTheBinder() {
        connect()
        // Read through the repository's binder, the channel the SDK itself uses, rather than from
        // the service object.
        assertEquals(RUNNING_STATE_CONNECTED, VpnCore.repository.binder!!.getRunningState())
        assertTrue(RUNNING_STATE_CONNECTED in rec.states)
        assertEquals(1, service.currentProxy!!.serverId) // the best free server of servers.json
    }

    @Test
    fun stopReachesStoppedAndClosesResources() {
        connect()
        // Kept before stop, because stop clears service.tunfd and the test then checks that this
        // old descriptor was closed.
        val tun = service.tunfd!!
        VpnCore.stop(app)
        // Requires both the service's state and the last reported listener state to be STOPPED,
        // since either one can be checked while the other has not caught up.
        assertTrue(Host.waitFor(20) { service.getState() == RUNNING_STATE_STOPPED && rec.states.lastOrNull() == RUNNING_STATE_STOPPED })
        assertTrue(RUNNING_STATE_DISCONNECTING in rec.states)
        assertFalse(VpnCore.isConnected())
        assertFalse(tun.fileDescriptor.valid())
        // Every per-connection resource reference on the service must be cleared.
        listOf(service.tunfd, service.tcpServer, service.tun2socksServer, service.processPool, service.protectWorker).forEach(::assertNull)
        assertEquals(app.getString(R.string.disconnected), notifiedStatus())
    }

    /**
     * Inflates the last foreground notification's RemoteViews into a throwaway FrameLayout and
     * reads the status text shown to the user.
     */
    private fun notifiedStatus() = shadowOf(service).lastForegroundNotification.contentView
        .apply(app, FrameLayout(app)).findViewById<TextView>(R.id.status).text.toString()

    @Test
    fun refusedConsentFailsWith11AndAFailedFetchWith5() {
        // With consent refused, the connect fails once with STOP_REASON_PERMISSION_FAIL and the
        // core ends in STOPPED.
        rec.consent = false
        VpnCore.connect(app, null)
        assertTrue(Host.waitFor(20) { rec.failed == listOf(STOP_REASON_PERMISSION_FAIL) && RUNNING_STATE_STOPPED in rec.states })
        // Consent is granted now, so this failure comes from the server: id 999 cannot be fetched
        // and appends code 5 after the first code.
        ShadowVpnService.setPrepareResult(null)
        VpnCore.connect(app, Server(0, "Nowhere", null, null, false, 999, null, null))
        assertTrue(Host.waitFor(20) { rec.failed == listOf(STOP_REASON_PERMISSION_FAIL, 5) })
        assertFalse(VpnCore.isConnected())
    }

    @Test
    fun keepAliveNotificationShowsStatusAndSpeed() {
        // The service posts this keep-alive notification on registration, before any connect, so
        // it starts out as disconnected.
        val views = shadowOf(service).lastForegroundNotification.contentView
        fun shown() = views.apply(app, FrameLayout(app))
        assertEquals(app.getString(R.string.disconnected), shown().findViewById<TextView>(R.id.status).text.toString())
        // A connected update whose first long argument is 2048 flips the status and shows that
        // same 2048 formatted by SpeedFormatter.
        service.onNotificationUpdate(true, 2048L, 10L, 20L, "127.0.0.1", false)
        val root = shown()
        assertEquals(app.getString(R.string.connected), root.findViewById<TextView>(R.id.status).text.toString())
        val speed = root.findViewById<TextView>(R.id.speed)
        assertEquals(View.VISIBLE, speed.visibility)
        assertEquals(SpeedFormatter.formatSpeed(2048L), speed.text.toString())
    }

    @Test
    fun hostCallsHonourTheHostMode() {
        val serviceBinder = binder()
        serviceBinder.addDnsForHost("mode.test", listOf("127.0.0.7"))
        // In the default black-list mode a bypass is accepted and the host is stored with its DNS
        // IP, while a white-list addition is refused.
        assertTrue(serviceBinder.bypassHost("mode.test"))
        assertTrue(DnsStore.hostEntries().any { it.host == "mode.test" && it.ip == "127.0.0.7" })
        assertFalse(serviceBinder.addWhiteListHosts(listOf("mode.test")))
        assertTrue(serviceBinder.removeAllBypassHosts())
        // a binder thread calls it; it waits for the main thread
        val switched = GlobalScope.async(Dispatchers.IO) { serviceBinder.switchHostMode(PROXY_HOST_MODE_WHITE_LIST, null) }
        assertTrue(Host.waitFor { switched.isCompleted } && runBlocking { switched.await() })
        // In white-list mode the rules invert: bypass and bulk removal are refused, and white-list
        // additions are accepted.
        assertFalse(serviceBinder.bypassHost("mode.test"))
        assertFalse(serviceBinder.removeAllBypassHosts())
        assertTrue(serviceBinder.addWhiteListHosts(listOf("mode.test")))
    }

    @Test
    fun protectWorkerPiecesFollowTheRouter() {
        assertEquals(File(app.noBackupFilesDir, "protect_path"), SocketFiles.socketFile(app))
        // Empties the routes, cached hosts, queued entries and both dirty flags, so the single()
        // checks below see only this test's entry.
        HostRouter.routes.clear()
        Cache.getInstance().hosts.clear()
        DnsStore.entries = emptyList()
        DnsStore.bypassHostsDirty.set(false)
        DnsStore.bypassIpsDirty.set(false)
        val serviceBinder = binder()
        serviceBinder.addDnsForHost("acl.test", listOf("127.0.0.8"))
        serviceBinder.bypassHost("acl.test")
        val added = DnsStore.hostEntries().single()
        assertEquals(listOf("acl.test", "127.0.0.8"), listOf(added.host, added.ip))
        // A bypass in host mode queues a host entry and marks only the host list dirty.
        assertTrue(DnsStore.useHostList() && DnsStore.bypassHostsDirty.get() && !DnsStore.bypassIpsDirty.get())
        DnsStore.updateEntry(added, 2) // the ACL took it
        // This update consumes the queued entry.
        assertTrue(DnsStore.entries.isEmpty())
        // Removing all bypass hosts requeues the host as an IP entry for 127.0.0.8. It also turns
        // off the host list and marks the IP list dirty.
        serviceBinder.removeAllBypassHosts()
        val removed = DnsStore.ipEntries().single()
        assertEquals("127.0.0.8", removed.ip)
        assertTrue(!DnsStore.useHostList() && DnsStore.bypassIpsDirty.get())
        DnsStore.updateEntry(removed, 0)
        // The second update also drains the queue and leaves exactly one route, of type 0, in
        // HostRouter.
        assertTrue(DnsStore.entries.isEmpty() && HostRouter.routes.single().type == 0)
    }

    @Test
    fun savedBypassAppsReachTheFirstTunnelAfterARestart() {
        // The set is saved before initVpnSdk, so the new core has to pick it up from preferences.
        // The disallowed list is cleared so that only the first tunnel's builder calls are
        // counted.
        AppPref.noProxyAppSet = setOf("com.delphicoder.flud") // one of the service's black list
        InitHelper.initVpnSdk()
        ShadowVpnServiceBuilder.disallowed.clear()
        connect()
        assertEquals(listOf("com.delphicoder.flud"), ShadowVpnServiceBuilder.disallowed)
        // Resets the saved set for later tests.
        AppPref.noProxyAppSet = emptySet()
    }

    @Test
    fun failedChangeToAnUnknownServerEndsTheTunnelToo() {
        connect()
        // Server id 4040 fails with code 5, and the live tunnel is torn down rather than left on
        // the old server: the state is STOPPED and there is no descriptor.
        VpnCore.changeServer(app, Server(0, "Nowhere", null, null, false, 4040, null, null))
        assertTrue(Host.waitFor(20) { rec.failed == listOf(5) && service.getState() == RUNNING_STATE_STOPPED })
        assertFalse(VpnCore.isConnected())
        assertNull(service.tunfd)
    }

    /**
     * Server id 3, whose proxy the service is expected to put on port 8303.
     */
    private val london = Server(201, "London", "United Kingdom", "GB", false, 3, "tcp", 4)

    @Test
    fun changeServerReconnectsOnTheNewServer() {
        connect()
        val tun = service.tunfd!!
        // Captured before the change, to show the DNS server is kept across the change rather than
        // restarted on a new port.
        val dnsPort = VpnCore.repository.binder!!.getLocalDnsServerPort()
        VpnCore.changeServer(app, london)
        assertTrue(Host.waitFor(20) { service.currentProxy?.serverId == 3 && VpnCore.isConnected() })
        assertEquals(8303, service.currentProxy!!.port)
        assertEquals(RUNNING_STATE_CONNECTED, service.getState())
        // the new tunnel's servers: the old descriptor is closed, tun2socks reads the new one, the
        // TCP server goes to the new proxy, and the kept DNS server's port is still the one reported
        assertFalse(tun.fileDescriptor.valid())
        assertSame(service.tunfd, service.tun2socksServer!!.tun)
        assertSame(service.currentProxy, service.tcpServer!!.proxy)
        assertEquals(dnsPort, VpnCore.repository.binder!!.getLocalDnsServerPort())
    }

    @Test
    fun serverChangeWhileUnboundBindsAndConnectsThere() {
        InitHelper.initVpnSdk() // a new SDK core, not bound yet
        ShadowVpnService.setPrepareResult(null)
        // With no bound core, changeServer must bind first and then connect to server 3.
        VpnCore.changeServer(app, london)
        assertTrue(Host.waitFor(20) { VpnCore.isConnected() && service.currentProxy?.serverId == 3 })
    }

    @Test
    fun fixEndsTheLiveTunnelThenConnectsAgain() {
        connect()
        val tun = service.tunfd!!
        // Cleared so that the DISCONNECTING and final CONNECTED states checked next come only from
        // fix.
        rec.states.clear()
        VpnCore.fix(app)
        // the live tunnel is stopped first, then a new connect comes up
        assertTrue(Host.waitFor(20) { RUNNING_STATE_DISCONNECTING in rec.states && rec.states.last() == RUNNING_STATE_CONNECTED && VpnCore.isConnected() })
        assertFalse(tun.fileDescriptor.valid())
        // The stop-then-connect cycle of fix reports no failure.
        assertTrue(rec.failed.isEmpty())
    }

    @Test
    fun aReconnectWithoutConsentFailsInsteadOfKeepingTheOldTunnel() {
        connect()
        ShadowVpnService.setPrepareResult(Intent()) // consent is gone; the listener still answers yes
        VpnCore.changeServer(app, london)
        // With a non-null prepare intent the new tunnel cannot be established, so ESTABLISH_ERROR
        // is reported and the old tunnel is not kept alive.
        assertTrue(Host.waitFor(20) { rec.failed == listOf(STOP_REASON_ESTABLISH_ERROR) })
        assertFalse(VpnCore.isConnected())
        assertFalse(service.getState() == RUNNING_STATE_CONNECTED)
    }

    @Test(timeout = 60_000) // a permit that is never released hangs the service's actions
    fun aFailedActionLeavesTheServiceUsable() {
        binder().connectVpn(null, emptyList(), true, PROXY_HOST_MODE_BLACK_LIST, null) // no server: the action throws
        // Lets the failed action finish; the connect after it can only succeed if the service's
        // action gate was released.
        Host.idle(100)
        connect()
    }

    @Test(timeout = 60_000) // a permit that is never released hangs the service's actions
    fun localServersThatFailToStartEndTheConnectAndCloseTheTunnel() {
        // every port the DNS server may listen on is taken
        val taken = (5300..5999).mapNotNull { runCatching { DatagramSocket(InetSocketAddress("127.0.0.1", it)) }.getOrNull() }
        try {
            ShadowVpnService.setPrepareResult(null)
            VpnCore.connect(app, null)
            // The DNS server cannot bind, so the connect fails with ESTABLISH_ERROR, the service
            // stops and the tun descriptor is released.
            assertTrue(Host.waitFor(20) { rec.failed == listOf(STOP_REASON_ESTABLISH_ERROR) && service.getState() == RUNNING_STATE_STOPPED })
            assertNull(service.tunfd)
        } finally {
            taken.forEach { it.close() }
        }
    }
}
