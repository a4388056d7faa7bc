/*
 * Runs a VPN service that builds a tun interface, starts local DNS, TCP and tun2socks servers
 * behind it, and reports state, QoS and traffic to clients bound through an AIDL binder. A
 * client's connectVpn sets the host proxy mode and then calls handleConnection on the single
 * action thread. That calls establishVpn for the interface, killAllOldProcess for leftover
 * processes, and startLocalServersIfPossible, which creates servers or reuses them from earlier
 * sessions. Connect, stop and settings changes all pass through atomicActionThreadAction, so they
 * never overlap. Every callback broadcast runs on the one-thread `single` dispatcher. Subclasses
 * supply notifications, host storage, app lists and closeResource, which stopVpn calls.
 */
package com.miderex.core

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.DeadObjectException
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import tunnel.core.engine.ProcessNames
import tunnel.core.engine.acl.rule.Acl
import tunnel.core.engine.config.Config
import tunnel.core.engine.config.DnsHost
import tunnel.core.engine.dns.Cache
import tunnel.core.engine.dns.DnsAddress
import tunnel.core.engine.dns.DnsProbe
import tunnel.core.engine.dns.HostRouter
import tunnel.core.engine.dns.LocalDnsResolver
import tunnel.core.engine.dns.RemoteAddress
import tunnel.core.engine.dns.Resolver
import tunnel.core.engine.dns.RuleSet
import tunnel.core.engine.process.ProcessPool
import tunnel.core.engine.server.AclDispatcher
import tunnel.core.engine.server.DnsGuard
import tunnel.core.engine.server.DnsQosTest
import tunnel.core.engine.server.DnsServer
import tunnel.core.engine.server.PingTest
import app.vpn.protect.ProtectWorker
import tunnel.core.engine.server.TcpServer
import tunnel.core.engine.server.TcpServerAcl
import tunnel.core.engine.server.TrafficMonitor
import tunnel.core.engine.server.Tun2SocksServer
import tunnel.core.engine.server.UdpServer
import tunnel.core.engine.util.Codec
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URI
import java.net.URISyntaxException
import java.nio.channels.DatagramChannel
import java.util.Random
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Most session fields are plain vars. They are written from the main thread, IO threads, the
 * action thread and the `single` thread, and only sessionStartTime is atomic.
 */
@Suppress("DEPRECATION")
abstract class BaseVpnService : VpnService() {
    /**
     * Read-and-clear flag: canShowComingBackAds returns it and resets it to false, so a true value
     * reaches only one caller.
     */
    private var canShowAds: Boolean = false
    /**
     * Shown, with the disappear flag set, by onStartCommand and by onBind for any intent action it
     * does not handle.
     */
    private var disappearNotificationContent: String = "Notification would dismiss in 5s"
    private var enableNotification = true
    /**
     * Comes from a bind extra. It gates showAllTimeNotification in onBind, the connecting
     * notification after a replace, and the keep-alive notification in changeVpnNotification.
     */
    private var hasShownAllTimeNotification = true
    /**
     * Shown by onCreate. changeVpnNotification also uses it as the connected text.
     */
    private var initialNotificationContent: String = "App is starting..."

    /**
     * One-shot flag: getNeedUpdateNotification returns the stored value and clears it.
     */
    private var needUpdateNotification: Boolean = false
    /**
     * Holds the last RUNNING_STATE_* value. Only coroutines queued on `single` write it, so it can
     * lag behind the most recent onRunningStateUpdate call.
     */
    private var state: Int = 0
    /**
     * Reset when a connect succeeds. Before the first connect, requestTime measures from the
     * creation of this instance.
     */
    private var sessionStartTime = AtomicLong(System.currentTimeMillis())

    /**
     * One permit. Together with the one-thread executor below, it lets a single action run at a
     * time.
     */
    private val coroutineActionThreadLock = Semaphore(1)
    /**
     * Actions run on this thread. The thread that called atomicActionThreadAction blocks in
     * runBlocking until the action returns.
     */
    private val actionDispatchers: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // runs the action on the action thread, one action at a time
    private fun atomicActionThreadAction(action: () -> Unit) {
        // Calling this from inside an action would make runBlocking wait for the very thread that
        // action holds. That is why handleConnection launches its stop request instead of calling
        // stopVpn directly.
        runBlocking(actionDispatchers) {
            // Suspends if another action still holds the permit.
            coroutineActionThreadLock.acquire()

            // If the action throws, the permit is still released and the exception propagates out
            // of runBlocking to the caller.
            try {
                action()
            } finally {
                safeRelease(coroutineActionThreadLock)
            }
        }
    }

    /**
     * Created once per service instance. onBind returns it only for the custom bind action.
     */
    private var mBinder: Binder =
        IToyVpnServiceInterfaceImpl()


    /**
     * The new value only takes effect the next time establishVpn builds an interface, because the
     * builder reads allowBypass there.
     */
    private fun changeVpnSettings(enable: Boolean) {
        atomicActionThreadAction {
            allowBypass = enable
        }
    }


    /**
     * Replaces both app sets on the action thread, and a null list becomes an empty set. For
     * example, apps=[a] with isWhiteListMode=false gives notProxyAppsList={a} and
     * proxyAppsList={}. The change takes effect at the next establishVpn.
     */
    private fun changeVpnSettings(
        apps: List<String>?, isWhiteListMode: Boolean, enableRoute: Boolean = true
    ) {
        atomicActionThreadAction {
            if (isWhiteListMode) {
                // Each call assigns new sets instead of clearing the old ones. A reader still
                // holding the previous set keeps seeing its old contents.
                proxyAppsList = ConcurrentSkipListSet(apps.orEmpty())
                notProxyAppsList = ConcurrentSkipListSet()
            } else {
                notProxyAppsList = ConcurrentSkipListSet(apps.orEmpty())
                proxyAppsList = ConcurrentSkipListSet()
            }
        }
    }

    /**
     * Set by establishVpn. startLocalServersIfPossible compares it to decide whether tun2socks
     * needs restarting, and onDestroy closes it.
     */
    var tunfd: ParcelFileDescriptor? = null

    /**
     * Runs on Dispatchers.IO and yields the new descriptor, or null when no interface could be
     * created. It also stores the result in the tunfd field.
     */
    fun establishVpn(): Deferred<ParcelFileDescriptor?> = GlobalScope.async(Dispatchers.IO) {
        // prepare returns an Intent when user consent is still missing, and null when this app is
        // already the prepared VPN.
        val intent = VpnService.prepare(this@BaseVpnService)
        var canEstablish = true

        if (intent != null) {
            canEstablish = false
        }

        // Builder is the inner VpnService.Builder of this service.
        val builder: Builder = Builder()
        var allowApps: List<String>?
        var disallowApps: List<String>?
        try {
            // aka white list mode
            val isWhiteList = proxyAppsList.isNotEmpty()
            // White list mode is chosen only by a non-empty proxyAppsList.
            if (isWhiteList) {
                // A package must be in both lists. For example, a white list [a, b] and
                // proxyAppsList {b, c} give [b]. A null white list gives null, which skips the
                // allowed-apps branch below.
                allowApps = getWhiteListApps()?.intersect(proxyAppsList)?.toList()
            } else {
                // An empty list here makes the disallowed branch the one that applies.
                allowApps = emptyList()
            }

            // Computed in both modes, but only used when allowApps is null or empty. For example,
            // a black list [x, y] and notProxyAppsList {y} give [y].
            disallowApps = getBlackListApps()?.intersect(notProxyAppsList)?.toList()

            // mConfigureIntent!! throws if getConfigureIntent() returned null. The outer catch
            // turns that into canEstablish = false, so nothing is established.
            builder.setSession(getSessionName()).setMtu(1500)
                .addDnsServer(DnsHost.config.tunDnsServer)
                .setConfigureIntent(mConfigureIntent!!).addAddress(DnsHost.config.tunAddress, 32)

            // Lets apps opt out of the VPN. The flag comes from the companion allowBypass, which
            // smoothCasting sets.
            if (allowBypass) builder.allowBypass()

            // When bypassLocal is false, one default route captures all IPv4 traffic. The else
            // branch adds a set of narrower prefixes instead.
            if (!bypassLocal) {
                // A prefix length of 0 matches every IPv4 destination.
                builder.addRoute("0.0.0.0", 0)
            } else {
                // everything except loopback and the private LAN ranges
                builder.addRoute("${Codec.fromBinary("10000000")}.0.0.0", 3)
                builder.addRoute("${Codec.fromBinary("10110000")}.0.0.0", 4)
                builder.addRoute("${Codec.fromBinary("10100000")}.0.0.0", 5)
                builder.addRoute("${Codec.fromBinary("10101000")}.0.0.0", 6)
                builder.addRoute("${Codec.fromBinary("10101110")}.0.0.0", 7)
                builder.addRoute("${Codec.fromBinary("10101101")}.0.0.0", 8)
                builder.addRoute("172.${Codec.fromBinary("10000000")}.0.0", 9)
                builder.addRoute("172.${Codec.fromBinary("01000000")}.0.0", 10)
                builder.addRoute("172.${Codec.fromBinary("00100000")}.0.0", 11)
                builder.addRoute("172.${Codec.fromBinary("00000000")}.0.0", 12)
                // The tun address is added as a /32 host route, so it is routed into the tun
                // whatever the surrounding prefixes cover.
                builder.addRoute(DnsHost.config.tunAddress, 32)
                builder.addRoute("${Codec.fromBinary("00100000")}.0.0.0", 3)
                builder.addRoute("${Codec.fromBinary("00010000")}.0.0.0", 4)
                builder.addRoute("${Codec.fromBinary("00000000")}.0.0.0", 5)
                builder.addRoute("${Codec.fromBinary("00001100")}.0.0.0", 6)
                builder.addRoute("${Codec.fromBinary("00001000")}.0.0.0", 7)
                builder.addRoute("${Codec.fromBinary("00001011")}.0.0.0", 8)
                // The tun DNS server gets a /32 route for the same reason, so DNS queries to it
                // enter the tun.
                builder.addRoute(DnsHost.config.tunDnsServer, 32)
                builder.addRoute("${Codec.fromBinary("01000000")}.0.0.0", 3)
                builder.addRoute("${Codec.fromBinary("01100000")}.0.0.0", 4)
                builder.addRoute("${Codec.fromBinary("01110000")}.0.0.0", 5)
                builder.addRoute("${Codec.fromBinary("01111000")}.0.0.0", 6)
                builder.addRoute("${Codec.fromBinary("01111100")}.0.0.0", 7)
                builder.addRoute("${Codec.fromBinary("01111110")}.0.0.0", 8)
                builder.addRoute("${Codec.fromBinary("11100000")}.0.0.0", 3)
                builder.addRoute("${Codec.fromBinary("11010000")}.0.0.0", 4)
                builder.addRoute("${Codec.fromBinary("11001000")}.0.0.0", 5)
                builder.addRoute("${Codec.fromBinary("11000100")}.0.0.0", 6)
                builder.addRoute("${Codec.fromBinary("11000010")}.0.0.0", 7)
                builder.addRoute("${Codec.fromBinary("11000001")}.0.0.0", 8)
                builder.addRoute("192.${Codec.fromBinary("00000000")}.0.0", 9)
                builder.addRoute("192.${Codec.fromBinary("11000000")}.0.0", 10)
                builder.addRoute("192.${Codec.fromBinary("10000000")}.0.0", 11)
                builder.addRoute("192.${Codec.fromBinary("10110000")}.0.0", 12)
                builder.addRoute("192.${Codec.fromBinary("10100000")}.0.0", 13)
            }

            // The builder does not allow allowed and disallowed apps to be mixed, so at most one
            // branch runs. Both calls exist only from Lollipop on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                !allowApps.isNullOrEmpty()
            ) {
                // The service's own package is never put on the allow list, so in white list mode
                // its own traffic stays outside the tun.
                val allowAppsFinal = (allowApps - packageName).filterNotNull()

                for (pkg: String in allowAppsFinal) {
                    try {
                        // A package that is not installed makes this call throw. Catching each one
                        // separately skips that app without dropping the rest.
                        builder.addAllowedApplication(pkg)
                    } catch (e: Exception) {
                    }
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                disallowApps != null
            ) {
                // Null entries are removed first, because addDisallowedApplication takes a
                // non-null package name.
                for (pkg: String in disallowApps.filterNotNull()) {
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            // Any builder failure lands here, and establishVpn then returns null without
            // establishing anything.
            canEstablish = false
        }



        if (canEstablish) {
            // Up to four attempts (i = 0..3), one second apart. Only an exception triggers a
            // retry, so a null result from establish() also ends the loop. The previous session's
            // descriptor is closed once the attempts are done, so after four failures tunfd is null.
            val previous = tunfd
            // The field stays null while the attempts run, so other readers never see the old
            // descriptor during this window.
            tunfd = null
            for (i in 0..3) {
                try {
                    tunfd = builder.establish()
                    break
                } catch (e: Exception) {
                    // Suspends only this IO coroutine. The action thread waits for it in
                    // handleConnection's runBlocking.
                    delay(1000)
                }
            }
            previous?.close()
        } else {
            // Without consent or a valid builder no new interface exists, so null is returned.
            return@async null
        }


        // Returns the same value that was stored in the field, which startLocalServersIfPossible
        // reads through tunfd.
        tunfd
    }

    /**
     * Runs the whole connect on the action thread and broadcasts CONNECTING, then CONNECTED or
     * CONNECT_FAIL.
     */
    private fun handleConnection(proxies: List<Proxy>?) {
        atomicActionThreadAction {
            onRunningStateUpdate(RUNNING_STATE_CONNECTING)

            // A null or empty list throws here, after CONNECTING was broadcast. The exception
            // leaves through atomicActionThreadAction and reaches connectVpn, which prints it.
            currentProxy = proxies!![0]
            // For example, with useAclDispatch true, [A, B] gives B and [A] gives A. With it false
            // the value is null.
            aclDispatcherProxy = if (useAclDispatch) {
                if (proxies.getOrNull(1) != null) {
                    proxies[1]
                } else {
                    currentProxy
                }
            } else {
                null
            }
            // This local val shadows the tunfd field. establishVpn has already stored the same
            // value in the field.
            val tunfd = runBlocking {
                establishVpn().await()
            }
            // Returns without calling stopVpn, so servers started in an earlier session are left
            // as they are.
            if (tunfd == null) {
                onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                return@atomicActionThreadAction
            }
            try {
                runBlocking(Dispatchers.IO) {
                    // Runs before any server starts, so no process named in ProcessNames from an
                    // earlier run is still alive when new ones are spawned.
                    killAllOldProcess()
                }
                // This may throw IOException, URISyntaxException or a null assertion error. The
                // catch below turns any of these into CONNECT_FAIL and a launched stop.
                startLocalServersIfPossible(proxies)
                // The session clock restarts only after the servers have started.
                sessionStartTime.getAndSet(System.currentTimeMillis())
                // Posted to the main thread, so the action does not wait for the notification.
                GlobalScope.launch(Dispatchers.Main) { showNotification(mConfigureIntent) }

                onRunningStateUpdate(RUNNING_STATE_CONNECTED)

            } catch (e: Exception) {
                onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                // Launched, so the stop runs as the next action once this one has released the
                // action thread.
                GlobalScope.launch { stopVpn(STOP_REASON_ESTABLISH_ERROR) }
            }
        }
    }

    /**
     * The server components below are created lazily by startLocalServersIfPossible and kept
     * across reconnects.
     */
    var processPool: ProcessPool? = null
    var aclDispatcher: AclDispatcher? = null
    var tcpServer: TcpServer? = null
    var tcpServerAcl: TcpServerAcl? = null
    var dnsGuard: DnsGuard? = null
    var tun2socksServer: Tun2SocksServer? = null
    var protectWorker: ProtectWorker? = null

    /**
     * The first proxy of the last connect. requestProxyCountry, isPremiumServer and the traffic
     * broadcasts read it.
     */
    var currentProxy: Proxy? = null
    /**
     * The second proxy, or the first one if there is only one, when ACL dispatch is on.
     * TcpServerAcl is started with it.
     */
    private var aclDispatcherProxy: Proxy? = null

    /**
     * Set by connectVpn and handed unchanged to every onRealtimeTrafficUpdate callback.
     */
    private var realTimeTrafficLog: RealTimeTrafficLog? = null
    var trafficMonitor: TrafficMonitor? = null
    fun getState(): Int {
        return state
    }

    /**
     * Every callback broadcast runs on this single thread. RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pair at a time, and the thread keeps broadcasts in call
     * order.
     */
    private val single: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Both sets are replaced whole by changeVpnSettings and read by establishVpn on an IO thread.
     */
    private var notProxyAppsList: ConcurrentSkipListSet<String> = ConcurrentSkipListSet()
    private var proxyAppsList: ConcurrentSkipListSet<String> = ConcurrentSkipListSet()
    /**
     * QoS runs use this thread, so a second getQos request waits until the first has finished.
     */
    private val qosDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Taken from configureIntent in onCreate. establishVpn and replaceOtherVpn assert that it is
     * non-null.
     */
    var mConfigureIntent: PendingIntent? = null

    /**
     * Read-and-clear flag: isOneShot returns true only to its first caller in this instance.
     */
    var oneShot = true

    private var udpServer: UdpServer? = null


    /**
     * Whether this is null decides whether startLocalServersIfPossible picks new loopback ports.
     */
    var dnsServer: DnsServer? = null

    /**
     * Companion values are shared by every instance in the process and survive a service restart
     * within the same process.
     */
    companion object {
        var TAG = "BaseVpnService"
        private var TAG2 = "BaseVpnService2"

        /**
         * Broadcast through onRunningStateChange and kept in the state field.
         */
        const val RUNNING_STATE_STOPPED = 0
        const val RUNNING_STATE_CONNECTING = 1
        const val RUNNING_STATE_CONNECTED = 2
        const val RUNNING_STATE_DISCONNECTING = 3
        const val RUNNING_STATE_CONNECT_FAIL = 4
        const val RUNNING_STATE_REPLACE_SUCCESS = 5
        const val RUNNING_STATE_REPLACE_FAIL = 6


        /**
         * stopVpn passes the reason on to onConnectionClosed as its status.
         */
        const val STOP_REASON_NORMAL = 1
        const val STOP_REASON_CHANGE_SERVER = 2
        const val STOP_REASON_ESTABLISH_ERROR = 3
        const val STOP_REASON_ANDROID_REVOKE = 4
        const val STOP_REASON_CONNECTION_ABORT = 5
        const val STOP_REASON_SYSTEM_EXIT = 6
        const val STOP_REASON_CHECK_CONNECTION_FAIL = 7
        const val STOP_REASON_REPLACE_OTHER_VPN_FAIL = 8
        const val STOP_REASON_PERMISSION_FAIL = 11
        const val STOP_REASON_MAIN_PROCESS_EXIT = 13
        const val STOP_REASON_INSTALL_ON_SDCARD = 12
        const val STOP_REASON_BIND_SERVICE_ERROR = 10
        const val STOP_REASON_ESTABLISH_ERROR_FD = 31
        const val STOP_REASON_ESTABLISH_ERROR_GUARD = 32
        const val STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS = 33

        private const val VPN_STOPPING = 2
        private const val VPN_CHANGING_SERVER = 3
        private const val VPN_SETTING_CHANGE = 4
        private const val VPN_REPLACE_OTHER_VPN = 5
        private const val VPN_NOTIFICATION_CHANGE = 6

        /**
         * setHostProxyMode always sets these flags together. The binder's host methods check them
         * before acting.
         */
        var usePassHost = false
        var useBypassHost = false
        var useTransparent = false
        var useAclDispatch = false

        /**
         * Each mode maps to one set of flags in setHostProxyMode. Any other value leaves the flags
         * unchanged.
         */
        const val PROXY_HOST_MODE_BLACK_LIST = 100
        const val PROXY_HOST_MODE_WHITE_LIST = 101
        const val PROXY_HOST_MODE_TRANSPARENT = 102

        private var bypassLocal = false

        /**
         * Set from a bind extra in onBind.
         */
        internal var useNewAdsServer = true
        private const val VPN_ESTABLISHING = 1
        /**
         * Chosen once when the companion loads. nextInt(200) yields 0..199, so the ID falls in
         * 1000..1199. changeVpnNotification cancels this ID.
         */
        val ONGOING_NOTIFICATION_ID = Random().nextInt(200) + 1000
        /**
         * Read by establishVpn when it builds the interface, and written by smoothCasting.
         */
        internal var allowBypass = false
    }

    /**
     * Every call in this class passes disappearEnable explicitly, so the default is not used here.
     */
    abstract fun showKeepAliveNotification(
        intent: PendingIntent?,
        notificationText: String,
        disappearEnable: Boolean = !hasShownAllTimeNotification
    )

    /**
     * Scans /proc for numeric PID directories, reads each cmdline and sends SIGKILL when the
     * executable's file name is in processNames. It returns false if any kill failed, and true if
     * /proc could not be listed.
     */
    private fun killAllOldProcess(processNames: Set<String> = ProcessNames.names): Boolean {
        var failed = false
        // Only directories with all-digit names are processes.
        val files = File("/proc").listFiles { f: File -> f.name.all { it.isDigit() } }
        if (files != null) {
            for (process in files) {
                val cmdline = try {
                    FileInputStream(File(process, "cmdline")).bufferedReader().use { it.readText() }
                } catch (e: IOException) {
                    // The process may have exited, or its cmdline may be unreadable, so it is
                    // skipped.
                    continue
                }
                val executable = File(cmdline.split('\u0000', limit = 2).first())
                if (processNames.contains(executable.name)) {
                    try {
                        // Fails with ErrnoException, for example when the process has already gone
                        // or belongs to another user.
                        Os.kill(process.name.toInt(), OsConstants.SIGKILL)
                    } catch (e: ErrnoException) {
                        failed = true
                    }
                }
            }
            return !failed
        }
        return true
    }

    /**
     * Brings up every local component needed for a session. Components that already exist are
     * kept, and the TCP and tun2socks servers are replaced only when the proxy or the descriptor
     * has changed.
     */
    @Throws(IOException::class, NoSuchMethodException::class, URISyntaxException::class)
    private fun startLocalServersIfPossible(proxies: List<Proxy>) {
        // A call without a kept DNS server picks new loopback ports; a kept one keeps listening
        // on its port, so the ports stay. nextInt(700) yields 0..699, so localSocket is
        // 1300..1999, domainSocket 5300..5999 and usaSocket 1893..2592.
        if (dnsServer == null) {
            DnsHost.localSocket = InetSocketAddress(
                "127.0.0.1", kotlin.random.Random.nextInt(700) + 1300
            )

            DnsHost.domainSocket = InetSocketAddress(
                "127.0.0.1", kotlin.random.Random.nextInt(700) + 5300
            )

            DnsHost.usaSocket = InetSocketAddress(
                "127.0.0.1", kotlin.random.Random.nextInt(700) + 1893
            )

            // DnsHost.config is replaced with them, and the getters on the binder interface
            // report these values.
            DnsHost.config = Config(
                DnsHost.localSocket.hostString,
                DnsHost.localSocket.port,
                DnsHost.domainSocket.hostString,
                DnsHost.domainSocket.port,
                "172.19.0.2",
                "172.19.0.1",
                "10.20.211." + "1",
                DnsHost.usaSocket.hostString,
                DnsHost.usaSocket.port
            )
        }

        // Each component below is created only once and kept across reconnects. A null check
        // guards every creation; the TCP and tun2socks servers are replaced when the proxy or
        // the tun descriptor has changed.
        if (processPool == null) {
            // When the pool invokes this callback, the VPN is stopped with the GUARD reason.
            processPool = ProcessPool {
                stopVpn(STOP_REASON_ESTABLISH_ERROR_GUARD)
            }
        }

        // The accept loop runs on IO in the dispatcher's own scope, and its job is stored on the
        // dispatcher.
        if (useAclDispatch && aclDispatcher == null) {
            aclDispatcher = AclDispatcher(
                this@BaseVpnService, this@BaseVpnService, processPool
            ).also { dispatcher ->
                dispatcher.job = dispatcher.launch(Dispatchers.IO) { dispatcher.accept() }
            }
        }

        // requestTraffic later reads currentTraffic from this monitor.
        if (trafficMonitor == null) {
            trafficMonitor = TrafficMonitor(
                this@BaseVpnService, this@BaseVpnService
            ).also { monitor ->
                monitor.job = monitor.launch { monitor.collect() }
            }
        }

        // The worker's serve loop runs on IO, and its job is stored on the worker.
        if (protectWorker == null) {
            protectWorker = ProtectWorker(this@BaseVpnService, this@BaseVpnService).also { worker ->
                worker.job = worker.launch(Dispatchers.IO) { worker.serve() }
            }
        }

        // Copied into a local so the null check can smart-cast it.
        val dnsServer = this.dnsServer
        if (dnsServer == null) {
            // The DNS server gets the first proxy and the getHost, insertHost and logHost
            // references. logHost broadcasts each host to the callbacks.
            val server = DnsServer(
                this@BaseVpnService,
                this@BaseVpnService,
                proxies[0],
                ::getHost,
                ::insertHost,
                ::logHost
            )
            // The URI has no port, so dns.port is -1 and the resolver is given port 53.
            val dns = URI("dns://8.8.4.4")
            val resolver = LocalDnsResolver(
                server.service,
                server.context,
                { socket: DatagramSocket -> server.service.protect(socket) },
                DnsAddress(dns.host, if (dns.port < 0) 53 else dns.port),
                InetSocketAddress(
                    if (DnsHost.config.socks5Host == "0.0.0.0") "127.0.0.1" else DnsHost.config.socks5Host,
                    DnsHost.config.socks5Port
                ),
                InetSocketAddress(
                    if (DnsHost.config.usaHost != "0.0.0.0") DnsHost.config.usaHost else "127.0.0.1",
                    DnsHost.config.usaPort
                ),
                RuleSet(""),
                Regex("(^|\\.)googleapis(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?){1,2}$"),
                server.proxy,
                server.query,
                server.insert,
                server.log
            )
            // Only "bypass-china" and unlisted route names set useProxyDns. For example, "gfwlist"
            // leaves the resolver's default, while "other" sets it to true.
            when (Acl.route) {
                "china-list" -> {
                }
                "custom-rules" -> {
                }
                "gfwlist" -> {
                }
                "bypass-china" -> resolver.useProxyDns = true
                "bypass-lan-china" -> {
                }
                else -> resolver.useProxyDns = true
            }
            // Registered in the shared map under the server, so a later reconnect can find this
            // resolver and update its proxy.
            DnsServer.resolvers[server] = resolver

            val listen = InetSocketAddress(DnsHost.config.dnsHost, DnsHost.config.dnsPort)
            // The UDP channel is bound to the configured DNS host and port and then served by the
            // resolver.
            val channel = DatagramChannel.open()
            resolver.remoteAddress = RemoteAddress(resolver.proxy.host ?: "", resolver.proxy.port, 1)
            channel.configureBlocking(false)
            val socket = channel.socket()
            // Set before bind, because address reuse only affects a socket that is not yet bound.
            socket.reuseAddress = true
            channel.socket().bind(listen)
            // The resolver's serve loop runs in the resolver's own scope.
            resolver.launch { resolver.serve(channel, listen) }
            // Assigned only after a successful bind. If the bind throws, dnsServer stays null and
            // the next call picks new ports.
            this.dnsServer = server
        } else {
            // With a kept server, only the proxy changes, both on the server and on its registered
            // resolver.
            val proxy = proxies[0]
            dnsServer.proxy = proxy
            DnsServer.resolvers[dnsServer]?.proxy = proxy
        }


        // For example, on the first call tcpServer is null, null differs from the proxy, and a
        // server is created. A reconnect to the same proxy keeps the running server.
        if (tcpServer?.proxy != proxies[0]) {
            tcpServer?.stop()
            tcpServer = TcpServer(
                this@BaseVpnService, processPool!!, proxies[0]
            ).also {
                it.start()
            }
        }

        // handleConnection has set aclDispatcherProxy to non-null whenever useAclDispatch is true,
        // so the assertion holds on that path.
        if (useAclDispatch && tcpServerAcl?.proxy != aclDispatcherProxy) {
            tcpServerAcl?.stop()
            tcpServerAcl = TcpServerAcl(
                this@BaseVpnService, processPool!!, aclDispatcherProxy!!
            ).also {
                it.start()
            }
        }

        // Each successful establishVpn produces a new descriptor, so tun2socks is restarted on
        // every new interface.
        if (tun2socksServer?.tun != tunfd) {
            tun2socksServer?.stop()
            // If tun2socks invokes its callback, the VPN is stopped with the TUN2SOCKS reason.
            tun2socksServer = Tun2SocksServer(
                this@BaseVpnService, processPool!!, tunfd!!
            ) {
                stopVpn(STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS)
            }.also { it.start() }
        }

        if (dnsGuard == null) {
            // the DNS guard only runs for package names whose hash ends with one of these values
            if (!Codec.hash(packageName).takeLast(11).equals("3db5097136d", true) &&
                !Codec.hash(packageName).takeLast(11).equals("b952df3e90f", true) &&
                !Codec.hash(packageName).takeLast(11).equals("bbc454b31d5", true)
            ) {
                // This check comes last, so every other component is already running when it
                // returns.
                return
            }

            // The guard's quality reports go to updateProxyQuality and from there to
            // showNeed2FixVPN.
            dnsGuard = DnsGuard(this@BaseVpnService, proxies[0]).also { g ->
                val onQosGuardFail = { score: Float, latency: Float, progress: Float, onlyTcp: Boolean ->
                    updateProxyQuality(score, latency, progress, onlyTcp)
                }
                // The check loop runs in GlobalScope on IO, and its job is stored on the guard.
                g.job = GlobalScope.launch(Dispatchers.IO) {
                    g.check(onQosGuardFail)
                }
            }
        }
    }

    /**
     * Pings the proxies one after another on qosDispatcher and reports them in input order. For
     * example, [A, B] gives [ProxyQos(A, pingA), ProxyQos(B, pingB)]. A null list reports an empty
     * result.
     */
    private fun startQosTest(testHost: String?, proxies: List<Proxy>?) {
        var result: List<ProxyQos> = emptyList()
        // Returns at once. Results arrive only through onQosResult callbacks.
        GlobalScope.launch(qosDispatcher) {
            result = proxies.orEmpty().map { proxy ->
                ProxyQos(proxy, testPing(proxy))
            }

            try {
                // A failure while queuing the broadcast is swallowed, so the QoS coroutine ends
                // quietly.
                onQosGet(testHost.orEmpty(), result)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Sends QoS results to every registered callback, using the same broadcast pattern as
     * onRunningStateUpdate.
     */
    open fun onQosGet(key: String, qos: List<ProxyQos>) {
        GlobalScope.launch(single) {
            setState(getState())
            val count = try {
                callbacks.beginBroadcast()
            } catch (e: Exception) {
                0
            }

            // A failed beginBroadcast yields a count of 0, so no callback is contacted.
            for (i in 0 until count) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onQosResult(key, qos)
                    } catch (e: DeadObjectException) {
                        // Dead callbacks are collected and unregistered after the loop, once the
                        // broadcast items are no longer being read.
                        deadCallbacks.add(callback)
                    } catch (e: Exception) {
                    }
                }
            }

            // Drains the callbacks collected as dead in this broadcast.
            safeRemoteCallbacks()

            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Queues the state on `single`, so getState() right after this call may still return the
     * previous value. The single thread applies updates in call order.
     */
    open fun onRunningStateUpdate(state: Int) {
        GlobalScope.launch(single) {
            // The state is stored before the broadcast, so a callback that asks getRunningState
            // sees the new value.
            setState(state)
            val count = try {
                callbacks.beginBroadcast()
            } catch (e: Exception) {
                0
            }

            for (i in 0 until count) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onRunningStateChange(state)
                    } catch (e: DeadObjectException) {
                        deadCallbacks.add(callback)
                    } catch (e: Exception) {
                    }
                }
            }

            safeRemoteCallbacks()

            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Hook for subclasses. In this class it only receives guard quality reports through
     * updateProxyQuality.
     */
    open fun showNeed2FixVPN(
        score: Float, latency: Float, progress: Float, onlyTcp: Boolean
    ): Boolean {
        return false
    }


    /**
     * stopVpn calls this inside runBlocking on the action thread, so no other action starts until
     * it returns.
     */
    abstract suspend fun closeResource()
    /**
     * Passed as a reference to DnsServer, which calls it.
     */
    abstract fun insertHost(
        host: String, ip: String, ips: List<String>
    )

    /**
     * Passed as a reference to DnsServer, which calls it.
     */
    abstract fun getHost(
        host: String, ip: String
    ): List<String>

    /**
     * onCreate reads it once into mConfigureIntent.
     */
    abstract val configureIntent: PendingIntent?

    abstract fun showAllTimeNotification(
        intent: PendingIntent?
    )

    abstract fun showNotification(
        intent: PendingIntent?
    )

    abstract fun showConnectingNotification(
        intent: PendingIntent?
    )

    abstract fun showStoppingNotification(
        intent: PendingIntent?
    )


    /**
     * Broadcasts live traffic together with the RealTimeTrafficLog given at connect time.
     */
    private fun updateTrafficLog(traffic: Traffic?, time: Long, proxyTimes: Int) {
        GlobalScope.launch(single) {
            val count = try {
                callbacks.beginBroadcast()
            } catch (e: Exception) {
                0
            }

            for (i in 0 until count) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onRealtimeTrafficUpdate(traffic, realTimeTrafficLog, time, proxyTimes)
                    } catch (e: DeadObjectException) {
                        deadCallbacks.add(callback)
                    } catch (e: Exception) {
                    }
                }
            }

            safeRemoteCallbacks()

            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Broadcasts traffic together with the current proxy and the elapsed session time.
     */
    private fun updateTraffic(traffic: Traffic?, proxy: Proxy?, time: Long) {
        GlobalScope.launch(single) {
            val count = try {
                callbacks.beginBroadcast()
            } catch (e: Exception) {
                0
            }

            for (i in 0 until count) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onTrafficUpdate(traffic, proxy, time)
                    } catch (e: DeadObjectException) {
                        deadCallbacks.add(callback)
                    } catch (e: Exception) {
                    }
                }
            }

            safeRemoteCallbacks()

            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Handed to DnsServer, so each host it reports is broadcast to the callbacks.
     */
    private fun logHost(host: String) {
        GlobalScope.launch(single) {
            val count = try {
                callbacks.beginBroadcast()
            } catch (e: Exception) {
                0
            }

            for (i in 0 until count) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.host(host)
                    } catch (e: DeadObjectException) {
                        deadCallbacks.add(callback)
                    } catch (e: Exception) {
                    }
                }
            }

            safeRemoteCallbacks()

            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * status carries the stop reason, and duration is the elapsed session time in milliseconds.
     */
    fun onConnectionFinished(
        traffic: Traffic, proxy: Proxy, duration: Long, status: Int
    ) {
        GlobalScope.launch(single) {
            val count = try {
                callbacks.beginBroadcast()
            } catch (e: Exception) {
                0
            }

            for (i in 0 until count) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.onConnectionClosed(traffic, proxy, status, duration)
                    } catch (e: DeadObjectException) {
                        deadCallbacks.add(callback)
                    } catch (e: Exception) {
                    }
                }
            }

            safeRemoteCallbacks()

            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Establishes a throwaway interface with a default route and closes it at once. Taking the
     * system VPN slot this way displaces another VPN app. SUCCESS or FAIL is broadcast, and
     * STOPPED follows in both cases.
     */
    private fun replaceOtherVpn() {

        GlobalScope.launch(bgDispatchers) {
            // Runs on bgDispatchers, outside the action thread, so it does not wait for a connect
            // or stop in progress.
            val builder = Builder()
            try {
                // Setup errors are swallowed, and the builder is then established with whatever
                // configuration it reached.
                builder.setSession("replace").setMtu(1500).allowBypass()
                    .setConfigureIntent(mConfigureIntent!!).addAddress(DnsHost.config.tunAddress, 32)
                    .addRoute("0.0.0.0", 0)
            } catch (e: Exception) {
            }

            var failed = false

            try {
                // Only an exception from here counts as failure.
                val tunfd = builder.establish()
                withContext(Dispatchers.IO) {
                    tunfd?.close()
                }

                // Broadcast before the failure check, so a successful replace never also sends
                // REPLACE_FAIL.
                onRunningStateUpdate(RUNNING_STATE_REPLACE_SUCCESS)

            } catch (e: Exception) {
                failed = true
            }

            if (failed) {
                onRunningStateUpdate(RUNNING_STATE_REPLACE_FAIL)
            }

            // Broadcast after either outcome, because no tunnel stays up.
            onRunningStateUpdate(RUNNING_STATE_STOPPED)
            // The notification is shown on the main thread, and only when both notification flags
            // are on.
            GlobalScope.launch(Dispatchers.Main) {
                if (getEnableNotification() && getHasShownAllTimeNotification()) {
                    showConnectingNotification(mConfigureIntent)
                }
            }
        }
    }

    fun setState(state: Int) {
        this.state = state
    }

    /**
     * Touched only inside coroutines on `single`, so a plain ArrayList is enough.
     */
    private var deadCallbacks = ArrayList<IVpnServiceInterfaceCallback>()

    /**
     * Unregisters each collected callback and removes it from the list, even if unregister throws.
     * The loop ends once the list is empty. A duplicate entry is simply unregistered again.
     */
    private fun safeRemoteCallbacks() {
        var callback: IVpnServiceInterfaceCallback? = deadCallbacks.firstOrNull()
        while (callback != null) {
            try {
                callbacks.unregister(callback)
            } catch (e: Exception) {
            } finally {
                // Removing in finally guarantees the loop makes progress when unregister fails.
                deadCallbacks.remove(callback)
                callback = deadCallbacks.firstOrNull()
            }
        }
    }

    /**
     * Releases only when no permit is free, so the count never goes above the one permit the
     * semaphore was created with. It returns true only if a release happened.
     */
    private fun safeRelease(lock: Semaphore?): Boolean {
        try {
            // Releasing a permit that is already free would throw for this semaphore. The check
            // avoids that.
            if (lock != null && lock.availablePermits == 0) {
                lock.release()

                return true
            }
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * Black list sets bypass only. White list sets pass only. Transparent sets pass and
     * transparent.
     */
    private fun setHostProxyMode(mode: Int) {
        when (mode) {
            PROXY_HOST_MODE_BLACK_LIST -> {
                useBypassHost = true
                usePassHost = false
                useTransparent = false
            }

            PROXY_HOST_MODE_WHITE_LIST -> {
                useBypassHost = false
                usePassHost = true
                useTransparent = false
            }

            PROXY_HOST_MODE_TRANSPARENT -> {
                useBypassHost = false
                usePassHost = true
                useTransparent = true
            }
        }
    }

    /**
     * Used by replaceOtherVpn. onDestroy closes it.
     */
    val bgDispatchers: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Forwards guard reports to the showNeed2FixVPN hook.
     */
    private fun updateProxyQuality(
        score: Float, latency: Float, progress: Float, onlyTcp: Boolean
    ) {
        showNeed2FixVPN(score, latency, progress, onlyTcp)
    }

    /**
     * Runs a DNS quality test for one proxy and returns its scores and an optional map.
     */
    suspend fun testDnsQos(
        proxy: Proxy?, probe: DnsProbe?, dispatcher: CoroutineDispatcher?, file: File?
    ): Pair<List<Float>, HashMap<String, String>?> {
        // Without a proxy, a fixed result is returned and no test runs.
        if (proxy == null) {
            return Pair(listOf(1.0f, 1.0f, 1.0f, -1.0f, 2.0f), null)
        }
        return DnsQosTest(this, proxy, probe, dispatcher, file).run()
    }

    /**
     * Resolves to the measured ping, or -1 without a proxy.
     */
    suspend fun testPing(proxy: Proxy?): Int {
        if (proxy == null) {
            return -1
        }
        return PingTest(this, proxy).run()
    }

    /**
     * Null until the traffic monitor has been created.
     */
    fun requestTraffic(): Pair<Traffic?, Boolean>? {
        return trafficMonitor?.currentTraffic()
    }

    /**
     * Without a current proxy, "?" is returned.
     */
    fun requestProxyCountry(): String {
        return currentProxy?.country ?: "?"
    }

    /**
     * Milliseconds since the session start. For example, a start at 1000 read at 61000 gives
     * 60000.
     */
    fun requestTime(): Long {
        return System.currentTimeMillis() - sessionStartTime.get()
    }

    /**
     * Sends the current traffic snapshot and elapsed time to the callbacks. traffic is null when
     * no monitor exists.
     */
    fun updateRealtimeTrafficLog(proxyTimes: Int) {
        val traffic = requestTraffic()?.first
        val time: Long = requestTime()
        updateTrafficLog(traffic, time, proxyTimes)
    }

    /**
     * Sends the given traffic with the current proxy to the callbacks.
     */
    fun requestOtherPageUpdate(traffic: Traffic?) {
        updateTraffic(traffic, currentProxy, requestTime())
    }

    fun setDisappearNotificationContent(content: String) {
        this.disappearNotificationContent = content
    }

    fun setInitialNotificationContent(content: String) {
        this.initialNotificationContent = content
    }

    fun setEnableNotification(enable: Boolean) {
        this.enableNotification = enable
    }

    fun getEnableNotification(): Boolean {
        return enableNotification
    }

    fun setHasShownAllTimeNotification(isShown: Boolean) {
        this.hasShownAllTimeNotification = isShown
    }

    fun getHasShownAllTimeNotification(): Boolean {
        return hasShownAllTimeNotification
    }

    fun getInitialNotificationContent(): String {
        return initialNotificationContent
    }

    fun getDisappearNotificationContent(): String {
        return disappearNotificationContent
    }

    /**
     * Read-and-clear: a true value is returned once, and later calls get false until it is set
     * again.
     */
    fun getNeedUpdateNotification(): Boolean {
        val result = this.needUpdateNotification
        this.needUpdateNotification = false
        return result
    }

    fun setNeedUpdateNotification(need: Boolean) {
        this.needUpdateNotification = need
    }

    fun setCanShowAds(canShow: Boolean) {
        this.canShowAds = canShow
    }

    fun getCanShowAds(): Boolean {
        return canShowAds
    }

    /**
     * Broadcasts the source string through each callback's logCount.
     */
    fun logCount(source: String) {
        GlobalScope.launch(single) {
            val count = try {
                callbacks.beginBroadcast()
            } catch (e: Exception) {
                0
            }

            for (i in 0 until count) {
                val callback = callbacks.getBroadcastItem(i)
                if (callback != null) {
                    try {
                        callback.logCount(source)
                    } catch (e: DeadObjectException) {
                        deadCallbacks.add(callback)
                    } catch (e: Exception) {
                    }
                }
            }

            safeRemoteCallbacks()

            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Only the listed reasons act. Others, such as CHANGE_SERVER or SYSTEM_EXIT, change no state.
     * Failure reasons close the resources, then broadcast CONNECT_FAIL then STOPPED. NORMAL
     * broadcasts DISCONNECTING, closes the resources, then broadcasts STOPPED.
     */
    fun stopVpn(reason: Int) {
        // Blocks the caller until any action in progress and this stop have both finished.
        atomicActionThreadAction {
            when (reason) {
                STOP_REASON_CHECK_CONNECTION_FAIL, STOP_REASON_ESTABLISH_ERROR, STOP_REASON_REPLACE_OTHER_VPN_FAIL, STOP_REASON_PERMISSION_FAIL, STOP_REASON_ANDROID_REVOKE, STOP_REASON_ESTABLISH_ERROR_FD, STOP_REASON_ESTABLISH_ERROR_GUARD, STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS -> {
                    // A connection that was up reports the reason it was lost.
                    val proxy = currentProxy
                    if (getState() == RUNNING_STATE_CONNECTED && proxy != null) {
                        // When no monitor exists, a zero Traffic is reported. The reason is passed
                        // as the status.
                        onConnectionFinished(requestTraffic()?.first ?: Traffic(0, 0, 0, 0), proxy, requestTime(), reason)
                    }
                    // The subclass releases its resources while the action thread is still held.
                    runBlocking { closeResource() }
                    // Both updates are queued on `single` in this order, so clients see
                    // CONNECT_FAIL before STOPPED.
                    onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                    onRunningStateUpdate(RUNNING_STATE_STOPPED)
                }
                STOP_REASON_NORMAL -> {
                    // DISCONNECTING is queued before the resources are closed.
                    onRunningStateUpdate(RUNNING_STATE_DISCONNECTING)

                    runBlocking { closeResource() }
                    onRunningStateUpdate(RUNNING_STATE_STOPPED)
                }
            }
        }
    }

    /**
     * Without a current proxy, the result is false.
     */
    fun isPremiumServer(): Boolean {
        return currentProxy?.isPremium ?: false
    }

    abstract val notUsingProxyApps: List<String>?

    abstract val preloadAdsDomain: List<String>

    /**
     * Used as the session name of the VPN builder.
     */
    abstract fun getSessionName(): String

    /**
     * onDestroy replaces it with an empty list, which drops every registration.
     */
    private var callbacks: RemoteCallbackList<IVpnServiceInterfaceCallback> =
        RemoteCallbackList<IVpnServiceInterfaceCallback>()


    /**
     * establishVpn intersects it with proxyAppsList. A null result means no allowed apps.
     */
    abstract fun getWhiteListApps(): List<String>?

    abstract fun getBlackListApps(): List<String>?

    inner class IToyVpnServiceInterfaceImpl : IVpnServiceInterface.Stub() {
        // Returns at once. The results come back through onQosResult.
        override fun getQos(testHost: String?, proxies: List<Proxy>?) {
            startQosTest(testHost, proxies)
        }

        // Holds the binder thread until the ping finishes.
        override fun getPing(proxy: Proxy?): Int {
            return runBlocking {
                testPing(proxy)
            }
        }

        // A non-empty remote list selects white list mode with remote. Otherwise the local list is
        // used in black list mode. For example, remote=[] and local=[x] makes x bypass the VPN.
        override fun changeProxyApps(
            local: List<String>?, remote: List<String>?, enableRoute: Boolean
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                // Both a null and an empty remote list count as black list mode.
                val isWhiteList = !remote.isNullOrEmpty()
                // changeVpnSettings uses runBlocking, so the main thread waits until the action
                // thread has applied the lists.
                changeVpnSettings(if (isWhiteList) remote else local, isWhiteList, enableRoute)
            }
        }

        // Returns the raw start timestamp, not a duration. requestTime gives the elapsed time.
        override fun getUseVpnTime(): Long {
            return sessionStartTime.get()
        }

        override fun register(cb: IVpnServiceInterfaceCallback?) {
            callbacks.register(cb)
        }

        // Returns true only to the first caller in this instance.
        override fun isOneShot(): Boolean {
            val result = oneShot
            oneShot = false
            return result
        }

        override fun unregister(cb: IVpnServiceInterfaceCallback?) {
            callbacks.unregister(cb)
        }


        // Returns the stored flag and clears it, so it is granted once.
        override fun canShowComingBackAds(): Boolean {
            val result = getCanShowAds()
            setCanShowAds(false)
            return result
        }

        // Creates the host's set on first use and adds the IPs to it. Because it is a set,
        // repeated IPs collapse. A null host or an empty list does nothing.
        override fun addDnsForHost(host: String?, ips: List<String>?) {
            if (host != null && !ips.isNullOrEmpty()) {
                Resolver.getInstance().also { resolver ->
                    if (resolver.hostIps[host] == null) {
                        // Creates an empty set for a host that has none yet.
                        resolver.hostIps[host] = ConcurrentSkipListSet()
                    }

                    resolver.hostIps[host]?.addAll(ips)
                }
            }
        }

        // A null host is ignored.
        override fun addHostToLocalResolve(host: String?) {
            if (host != null) {
                Resolver.getInstance().also { resolver ->
                    resolver.localHosts.add(host)
                }
            }
        }

        // Only in pass-host mode: each host is cached with 2 and its routes refreshed, then
        // everything is committed once. The commit also runs for a null list. connectVpn and
        // switchHostMode pass cacheWritable 2.
        private fun addWhiteListHostsInternal(hosts: List<String>?, cacheWritable: Int = 1): Boolean {
            if (!usePassHost) {
                return false
            }

            if (hosts != null) {
                for (host in hosts) {
                    // Cached with 2 here, while bypass hosts use 1.
                    Cache.getInstance().add(host, 2)
                    val routes = HostRouter.routesOf(host)
                    for (route in routes) {
                        HostRouter.refresh(route)
                    }
                }
            }

            // One commit covers every refresh made above.
            HostRouter.commit(true, cacheWritable)

            return true
        }

        override fun addWhiteListHosts(hosts: List<String>?): Boolean {
            return addWhiteListHostsInternal(hosts)
        }

        // Drops each host from the cache and the router, then rebuilds and commits. In other modes
        // it returns false.
        override fun removeWhiteListHosts(hosts: List<String>?): Boolean {
            if (!usePassHost) {
                return false
            }

            if (hosts != null) {
                for (host in hosts) {
                    // Removes the host's type-2 cache entry.
                    Cache.getInstance().remove(host, 2)
                    HostRouter.remove(host)
                }
            }

            // Rebuilt before the commit so the removed hosts are gone from it.
            HostRouter.rebuild(0)
            HostRouter.commit(true)

            return true
        }

        // Clears every cached host and rebuilds the router with 1, but only in pass-host mode.
        override fun reset2PassAllHosts(): Boolean {
            if (!usePassHost) {
                return false
            }

            // Clears the whole host cache.
            Cache.getInstance().hosts.clear()
            HostRouter.rebuild(1)
            HostRouter.commit(true)

            return true
        }

        // Only in bypass mode. It caches the host with 1 and commits only if some route refresh
        // reported a change. It returns true for any host, including null.
        override fun bypassHost(host: String?): Boolean {
            if (!useBypassHost) {
                return false
            }

            var status = false
            if (host != null) {
                Cache.getInstance().add(host, 1)
                val routes = HostRouter.routesOf(host)
                for (route in routes) {
                    // changed records whether this route refresh changed anything.
                    val changed = HostRouter.refresh(route)
                    if (changed) {
                        status = changed
                    }
                }

                // Nothing changed, so the commit is skipped.
                if (status) {
                    HostRouter.commit()
                }
            }

            // The return value does not say whether a commit happened.
            return true
        }

        // The list form of bypassHost. It always commits, with the given cacheWritable, without
        // checking the refresh results.
        private fun bypassHostsInternal(hosts: List<String>?, cacheWritable: Int = 1): Boolean {
            if (!useBypassHost) {
                return false
            }

            if (hosts != null) {
                for (host in hosts) {
                    Cache.getInstance().add(host, 1)
                    val routes = HostRouter.routesOf(host)
                    for (route in routes) {
                        HostRouter.refresh(route)
                    }
                }
            }

            HostRouter.commit(true, cacheWritable)

            return true
        }

        override fun bypassHosts(hosts: List<String>?): Boolean {
            return bypassHostsInternal(hosts)
        }

        // Removes the host from the cache only. Routes are not refreshed or committed here.
        override fun removeBypassHost(host: String?): Boolean {
            if (!useBypassHost) {
                return false
            }

            if (host != null) {
                // Removes the host's type-1 cache entry.
                Cache.getInstance().remove(host, 1)
            }

            return true
        }

        // The list form of removeBypassHost, again touching only the cache.
        override fun removeBypassHosts(hosts: List<String>?): Boolean {
            if (!useBypassHost) {
                return false
            }

            if (hosts != null) {
                for (host in hosts) {
                    Cache.getInstance().remove(host, 1)
                }
            }

            return true
        }

        // Clears the cache and retypes the routes, then rebuilds and commits, but only in bypass
        // mode.
        override fun removeAllBypassHosts(): Boolean {
            if (!useBypassHost) {
                return false
            }

            // Clears every cached host.
            Cache.getInstance().hosts.clear()

            // Routes of type 2 become 3, and type 1 become 0, before the rebuild with 0.
            HostRouter.routes.filter { it.type == 2 }.forEach { it.type = 3 }
            HostRouter.routes.filter { it.type == 1 }.forEach { it.type = 0 }
            HostRouter.rebuild(0)
            HostRouter.commit(true)

            return true
        }

        // Can lag the latest update, because state is written on `single`.
        override fun getRunningState(): Int {
            return getState()
        }



        // The host mode is set on the main thread; handleConnection() then runs on an IO thread,
        // which it blocks until the whole connect action has finished.
        override fun connectVpn(
            trafficLog: RealTimeTrafficLog?,
            servers: List<Proxy>?,
            isUseVpnNotification: Boolean,
            mode: Int,
            hosts: List<String>?
        ) {
            // Host mode, notification flag and traffic log are set on the main thread before the
            // connect starts.
            GlobalScope.launch(Dispatchers.Main) {
                realTimeTrafficLog = trafficLog
                setHostProxyMode(mode)
                setEnableNotification(isUseVpnNotification)
                // The cache is cleared and refilled with cacheWritable 2 for the three known
                // modes. Any other mode leaves both the cache and the flags unchanged.
                when (mode) {
                    PROXY_HOST_MODE_BLACK_LIST -> {
                        // The cache is cleared before the new host list is added.
                        Cache.getInstance().hosts.clear()
                        bypassHostsInternal(hosts, 2)
                    }

                    PROXY_HOST_MODE_WHITE_LIST, PROXY_HOST_MODE_TRANSPARENT -> {
                        Cache.getInstance().hosts.clear()
                        addWhiteListHostsInternal(hosts, 2)
                    }
                }

                try {
                    // handleConnection blocks its thread until the connect action ends, so it runs
                    // on IO. Exceptions from it are only printed.
                    withContext(Dispatchers.IO) { handleConnection(servers) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Acts only when the state reads STOPPED, so a running session is never displaced.
        override fun replaceOtherVpn() {
            GlobalScope.launch(Dispatchers.Main) {
                // The check reads state on the main thread, and state may lag an update still
                // queued on `single`.
                if (getState() == RUNNING_STATE_STOPPED) {
                    this@BaseVpnService.replaceOtherVpn()
                }
            }
        }

        // These four getters read DnsHost.config, which the first server start replaces with fresh
        // loopback ports.
        override fun getLocalSocks5ServerHost(): String {
            return DnsHost.config.socks5Host
        }

        override fun getLocalSocks5ServerPort(): Int {
            return DnsHost.config.socks5Port
        }

        override fun getLocalDnsServerHost(): String {
            return DnsHost.config.dnsHost
        }

        override fun getLocalDnsServerPort(): Int {
            return DnsHost.config.dnsPort
        }

        // Same host handling as connectVpn, but the binder thread waits on the main thread for it
        // to finish.
        override fun switchHostMode(mode: Int, hosts: List<String>?): Boolean {
            // The binder thread waits here while the main thread applies the mode and host list.
            return runBlocking(Dispatchers.Main) {
                setHostProxyMode(mode)

                when (mode) {
                    PROXY_HOST_MODE_BLACK_LIST -> {
                        Cache.getInstance().hosts.clear()
                        bypassHostsInternal(hosts, 2)
                    }

                    PROXY_HOST_MODE_WHITE_LIST, PROXY_HOST_MODE_TRANSPARENT -> {
                        Cache.getInstance().hosts.clear()
                        addWhiteListHostsInternal(hosts, 2)
                    }
                }

                // Always returns true, whatever the mode.
                true
            }
        }


        // Shows the keep-alive notification when it is enabled and the flag is set. Otherwise it
        // leaves the foreground state and cancels the ongoing notification.
        override fun changeVpnNotification(enable: Boolean) {
            GlobalScope.launch(Dispatchers.Main) {
                setEnableNotification(enable)
                // The text depends on state. For example, CONNECTED shows the initial content, and
                // any other state shows "Tap to connect".
                if (enable && getHasShownAllTimeNotification()) {
                    showKeepAliveNotification(
                        mConfigureIntent,
                        if (getRunningState() == RUNNING_STATE_CONNECTED) getInitialNotificationContent() else "Tap to connect",
                        false
                    )
                } else {
                    // The true argument also removes the foreground notification.
                    stopForeground(true)
                    val mNotificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Cancels by the process-wide random ID.
                    mNotificationManager.cancel(ONGOING_NOTIFICATION_ID)
                }
            }
        }

        // Forwards only when the state reads CONNECTED or STOPPED. For example, a request during
        // CONNECTING is dropped.
        override fun stopVpn(reason: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                // The state read here may lag an update still queued on `single`.
                if (getState() == RUNNING_STATE_CONNECTED || getState() == RUNNING_STATE_STOPPED) {
                    this@BaseVpnService.stopVpn(reason)
                }
            }
        }

        // Sets the flag at once and again on the action thread, so it is applied after any action
        // in progress. It takes effect at the next establishVpn.
        override fun smoothCasting(enable: Boolean) {
            allowBypass = enable
            // Blocks the binder thread until the action thread has stored the flag.
            changeVpnSettings(allowBypass)
        }


    }

    /**
     * The keep-alive notification is shown on every start command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showKeepAliveNotification(mConfigureIntent, disappearNotificationContent, true)

        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    /**
     * The configure intent is read once here, so later changes to it are not picked up.
     */
    override fun onCreate() {
        super.onCreate()
        // The intent must be read before the notification, which uses it.
        mConfigureIntent = configureIntent
        showKeepAliveNotification(mConfigureIntent, initialNotificationContent, true)
    }

    /**
     * Callbacks are dropped and the tun is closed before the stop. SYSTEM_EXIT is not among the
     * reasons stopVpn acts on, so the stop only waits for any action in progress.
     */
    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()

        // The new empty list means no client receives broadcasts sent after this point.
        callbacks = RemoteCallbackList<IVpnServiceInterfaceCallback>()

        // Closes the interface directly, without waiting for an action.
        tunfd?.close()
        tunfd = null
        // Blocks until the action thread is free.
        stopVpn(STOP_REASON_SYSTEM_EXIT)
        // The service's own executors end with it.
        actionDispatchers.close()
        // Closed after the stop, so broadcasts already queued may not run.
        single.close()
        qosDispatcher.close()
        bgDispatchers.close()
    }

    /**
     * A revoke counts as a failure reason: resources are closed, then CONNECT_FAIL and STOPPED are
     * broadcast.
     */
    override fun onRevoke() {
        super.onRevoke()
        // The stop waits on the action thread.
        stopVpn(STOP_REASON_ANDROID_REVOKE)
    }

    /**
     * Handles three kinds of bind: the system VPN interface, the custom bind action, and anything
     * else.
     */
    override fun onBind(intent: Intent): IBinder? {
        // The system binds with SERVICE_INTERFACE, and the base VpnService binder is returned for
        // it.
        if (VpnService.SERVICE_INTERFACE == intent.action) {
            return super.onBind(intent)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_BIND" == intent.action) {
            this.enableNotification =
                intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
            this.hasShownAllTimeNotification =
                intent.getBooleanExtra("com.miderex.core.KEY_DAEMON_NOTIFICATION", true)
            var mode = intent.getIntExtra(
                "com.miderex.core.KEY_HOST_PROXY_MODE", PROXY_HOST_MODE_BLACK_LIST
            )
            // Applies the mode flags before any client call can use them.
            setHostProxyMode(mode)
            useNewAdsServer =
                intent.getBooleanExtra("com.miderex.core.KEY_USING_NEW_ADS_SERVER", true)
            // The all-time notification is shown only when both flags are on.
            if (this.enableNotification && this.hasShownAllTimeNotification) {
                showAllTimeNotification(this.mConfigureIntent)
            }

            // The same binder instance is returned for every client.
            return mBinder
        } else {
            // Unknown bind actions get a notification and a null binder.
            showKeepAliveNotification(
                mConfigureIntent, disappearNotificationContent, true
            )
            return null
        }
    }
}
