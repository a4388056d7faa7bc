package com.miderex.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import com.miderex.core.BaseVpnService
import com.miderex.core.IVpnServiceInterface
import com.miderex.core.IVpnServiceInterfaceCallback
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.vpnsdk.lib.core.VpnCore
import com.vpnsdk.lib.core.VpnListener
import core.vpn.common.prefs.SdkPreferences
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean

private const val TIMEOUT = 10_000L
private const val CONNECT_TIMEOUT = 30_000L

/**
 * The SDK core: binds [serviceClass], follows the running state the service reports and serves the
 * connect, stop and server-change coroutines of this package.
 */
class VpnRepository(private val context: Context, private val serviceClass: Class<out Service>) {
    val isConnecting = AtomicBoolean(false)
    val isConnected = AtomicBoolean(false)
    val isDisconnecting = AtomicBoolean(false)

    @Volatile
    var connectingJob: Job? = null

    @Volatile
    var disconnectingJob: Job? = null
    val toggleLock = ToggleLock()
    val prepareChannel = PrepareChannel()
    val log = SdkLog

    val listener: VpnListener? get() = VpnCore.listener
    val connectDispatcher: CoroutineDispatcher = Dispatchers.IO

    /** The city of the last server fetched for a connect. */
    @Volatile
    var currentCity: CityWithOneServerVo? = null
    val serverSelectionListeners get() = VpnCore.serverSelectionListeners

    /** The service's binder while bound. */
    @Volatile
    var binder: IVpnServiceInterface? = null
        private set

    /** The apps that bypass the tunnel; handed to the service whenever it binds. */
    @Volatile
    internal var notProxyApps: List<String>? = null

    @Volatile
    private var runningState = BaseVpnService.RUNNING_STATE_STOPPED
    private val states = MutableSharedFlow<Int>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    @Volatile
    private var bound = false
    @Volatile
    private var bindWait = CompletableDeferred<Boolean>()
    @Volatile
    private var hostMode = BaseVpnService.PROXY_HOST_MODE_BLACK_LIST
    @Volatile
    private var bypassHosts: List<String>? = null

    /** The tunnel of the running connect: CONNECTING once the service began it, then its outcome. */
    @Volatile
    private var attemptTunnel: Int? = null

    private val callback = object : IVpnServiceInterfaceCallback.Stub() {
        override fun onRunningStateChange(state: Int) {
            runningState = state
            val outcome = state == BaseVpnService.RUNNING_STATE_CONNECTED || state == BaseVpnService.RUNNING_STATE_CONNECT_FAIL
            if (isConnecting.get() && (state == BaseVpnService.RUNNING_STATE_CONNECTING || outcome && attemptTunnel == BaseVpnService.RUNNING_STATE_CONNECTING)) {
                attemptTunnel = state
            }
            if (state == BaseVpnService.RUNNING_STATE_STOPPED || state == BaseVpnService.RUNNING_STATE_CONNECT_FAIL) {
                isConnected.set(false)
            }
            states.tryEmit(state)
            // While connecting, STOPPED ends the replace step, not a connection.
            if (!isConnecting.get() || state != BaseVpnService.RUNNING_STATE_STOPPED) listener?.onStateChanged(state)
        }

        override fun onTrafficUpdate(traffic: Traffic?, proxy: Proxy?, time: Long) {
            if (traffic != null) listener?.onTraffic(traffic.uploadSpeed, traffic.downloadSpeed, time)
        }

        override fun onConnectionClosed(traffic: Traffic?, proxy: Proxy?, status: Int, duration: Long) {
            isConnected.set(false)
            listener?.onConnectionClosed(status)
        }

        override fun onQosResult(key: String?, qos: List<ProxyQos>?) {}
        override fun onRealtimeTrafficUpdate(traffic: Traffic?, log: RealTimeTrafficLog?, time: Long, proxyTimes: Int) {}
        override fun host(host: String?) {}
        override fun logCount(source: String?) {}
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            log.debug(ServiceConnectedMessage)
            val vpnService = IVpnServiceInterface.Stub.asInterface(service)
            try {
                if (vpnService != null) {
                    vpnService.register(callback)
                    log.debug(LogListenerRegistered)
                    runningState = vpnService.getRunningState()
                    notProxyApps?.let { vpnService.changeProxyApps(it, null, true) }
                    service?.linkToDeath({
                        log.debug(BinderDiedMessage)
                        onServiceGone()
                    }, 0)
                }
            } catch (e: Exception) {
                log.error { "register: $e" }
            }
            binder = vpnService
            bindWait.complete(vpnService != null)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            log.debug(ServiceDisconnectedMessage)
            onServiceGone()
        }
    }

    private fun onServiceGone() {
        binder = null
        bindWait = CompletableDeferred()
        runningState = BaseVpnService.RUNNING_STATE_STOPPED
        if (isConnected.getAndSet(false)) listener?.onStateChanged(BaseVpnService.RUNNING_STATE_STOPPED)
    }

    /** Binds the VPN service with the notification and host-mode extras its onBind reads; no-op while bound. */
    fun bindVpnService(context: Context) {
        log.debug(BindVpnServiceMessage(context))
        if (binder != null || (bound && !bindWait.isCompleted)) return
        val app = context.applicationContext ?: context
        if (bound) runCatching { app.unbindService(connection) }
        bindWait = CompletableDeferred()
        log.debug(NotificationStateMessage)
        val prefs = app.getSharedPreferences(SdkPreferences.NAME, Context.MODE_PRIVATE)
        val intent = Intent(app, serviceClass).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND")
            .putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", prefs.getInt("enableNotification", 0) != 1)
            .putExtra("com.miderex.core.KEY_DAEMON_NOTIFICATION", prefs.getBoolean("daemonNotification", true))
            .putExtra("com.miderex.core.KEY_HOST_PROXY_MODE", hostMode)
            .putExtra("com.miderex.core.KEY_USING_NEW_ADS_SERVER", true)
        bound = app.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        if (!bound) bindWait.complete(false)
    }

    fun isVpnProcessBoundAsync(): Deferred<Boolean> = GlobalScope.async { binder?.asBinder()?.pingBinder() == true }

    /** Binds the service and waits for its binder: false when it cannot be bound. */
    fun startVpnServiceAsync(): Deferred<Boolean> = GlobalScope.async {
        bindVpnService(context)
        withTimeoutOrNull(TIMEOUT) { bindWait.await() } ?: false
    }

    fun prepareAsync(): Deferred<Boolean> = GlobalScope.async {
        StartVpnServiceResultCoroutine(VpnRepository.StartVpnCoroutine(this@VpnRepository))()
    }

    fun isVpnPermissionGranted(context: Context): Boolean {
        val granted = VpnService.prepare(context) == null
        log.debug(LogPrepareResult(granted))
        if (granted) log.debug(LogVpnPrepared)
        return granted
    }

    /**
     * Ends the live connection for a restart with [code] (2: server change, after which the service
     * keeps its tunnel for the next connectVpn); skipped while connecting or disconnecting.
     */
    fun startVpnService(context: Context, code: Int) {
        val vpnService = binder
        when {
            vpnService == null -> log.debug(TogglingCannotBindServiceReturnMessage)
            isConnecting.get() -> log.debug(TogglingConnectingReturnMessage)
            isDisconnecting.get() -> log.debug(TogglingDisconnectingReturnMessage)
            else -> {
                isConnected.set(false)
                stopVpnService(context, code)
                log.debug(TogglingRunningReturnMessage)
            }
        }
    }

    /** Stops the service with the stop reason [code]; unbound, it only resets the state. */
    fun stopVpnService(context: Context, code: Int) {
        if (connectingJob?.isActive != true) isConnecting.set(false)
        val vpnService = binder
        if (vpnService == null) {
            isDisconnecting.set(false)
            isConnected.set(false)
            listener?.onStateChanged(BaseVpnService.RUNNING_STATE_STOPPED)
            return
        }
        // A normal stop of a connected service is under way from here on, so the toggle lock waits for it.
        if (code == BaseVpnService.STOP_REASON_NORMAL && runningState == BaseVpnService.RUNNING_STATE_CONNECTED) {
            runningState = BaseVpnService.RUNNING_STATE_DISCONNECTING
        }
        try {
            vpnService.stopVpn(code)
        } catch (e: Exception) {
            log.error { "stopVpn $code: $e" }
        }
    }

    /**
     * Takes the VPN from another app: true once the service reports REPLACE_SUCCESS, or at once when
     * its own tunnel is not stopped.
     */
    fun replaceVpnAsync(): Deferred<Boolean> = GlobalScope.async {
        val vpnService = binder ?: return@async false
        try {
            if (vpnService.getRunningState() != BaseVpnService.RUNNING_STATE_STOPPED) {
                log.debug(LogReplaceVpnSuccessSecond)
                return@async true
            }
            var replaced = false
            // The service reports REPLACE_SUCCESS or REPLACE_FAIL, then STOPPED.
            withTimeoutOrNull(TIMEOUT) {
                states.onSubscription { vpnService.replaceOtherVpn() }.first {
                    if (it == BaseVpnService.RUNNING_STATE_REPLACE_SUCCESS) replaced = true
                    it == BaseVpnService.RUNNING_STATE_STOPPED
                }
            }
            log.debug(if (replaced) LogReplaceVpnSuccess else LogReplaceVpnFail)
            replaced
        } catch (e: Exception) {
            log.error(ReplaceOtherVpnErrorMessage)
            false
        }
    }

    suspend fun awaitServiceReplaced(): Boolean =
        ReplaceResultCoroutine(VpnRepository.StartVpnCoroutine(this))()

    /**
     * The hosts of the next connect: [bypass] true lets them bypass the tunnel (black-list mode),
     * false makes them the pass list (white-list mode); [clear] drops the earlier hosts.
     */
    fun updateBypassHosts(context: Context, hosts: MutableList<String>?, bypass: Boolean, clear: Boolean) {
        hostMode = if (bypass) BaseVpnService.PROXY_HOST_MODE_BLACK_LIST else BaseVpnService.PROXY_HOST_MODE_WHITE_LIST
        bypassHosts = if (clear) hosts else bypassHosts.orEmpty() + hosts.orEmpty()
    }

    fun establishTunnel(trafficLog: RealTimeTrafficLog?, proxies: List<Proxy>, notify: Boolean) {
        try {
            binder!!.connectVpn(trafficLog, proxies, notify, hostMode, bypassHosts)
        } catch (e: Exception) {
            log.error { "connectVpn: $e" }
            attemptTunnel = BaseVpnService.RUNNING_STATE_CONNECT_FAIL
            states.tryEmit(BaseVpnService.RUNNING_STATE_CONNECT_FAIL)
        }
    }

    /**
     * True once the service reports CONNECTED; false on CONNECT_FAIL, STOPPED or after [CONNECT_TIMEOUT]. An
     * outcome the service reported before this wait began counts too.
     */
    suspend fun awaitTunnelConnected(): Boolean = withTimeoutOrNull(CONNECT_TIMEOUT) {
        states.onSubscription { attemptTunnel?.let { emit(it) } }.first {
            it == BaseVpnService.RUNNING_STATE_CONNECTED || it == BaseVpnService.RUNNING_STATE_CONNECT_FAIL ||
                    it == BaseVpnService.RUNNING_STATE_STOPPED
        }
    }.also { attemptTunnel = null } == BaseVpnService.RUNNING_STATE_CONNECTED

    fun onConnectFailed(context: Context, code: Int) {
        isConnecting.set(false)
        listener?.onConnectFailed(code)
        // A failed server change finds the old tunnel still up (stop code 2 keeps it): it ends too.
        val connected = runningState == BaseVpnService.RUNNING_STATE_CONNECTED
        stopVpnService(context, if (connected) BaseVpnService.STOP_REASON_NORMAL else code)
    }

    fun onServerSelected(result: Pair<Proxy?, CityWithOneServerVo?>) {
        val city = result.second ?: return
        ServerSelectionNotifier(VpnRepository.StartVpnCoroutine(this)) { city }()
    }

    fun notifyConnected(result: Pair<Proxy?, CityWithOneServerVo?>) {
        log.debug { "connected to ${result.second?.cityName} ${result.first}" }
    }

    fun sendAction(action: String) = broadcastAction(action)

    /** Broadcasts [action] inside the app and tells the listener. */
    fun broadcastAction(action: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
        listener?.onAction(action)
    }

    /** Waits after a start or stop until the service's running state has settled. */
    inner class ToggleLock {
        suspend fun awaitSettled() {
            withTimeoutOrNull(TIMEOUT) {
                states.onSubscription { emit(runningState) }.first {
                    it != BaseVpnService.RUNNING_STATE_CONNECTING && it != BaseVpnService.RUNNING_STATE_DISCONNECTING
                }
            }
        }
    }

    /** The repository a connect attempt runs on. */
    class StartVpnCoroutine(val repository: VpnRepository)
}
