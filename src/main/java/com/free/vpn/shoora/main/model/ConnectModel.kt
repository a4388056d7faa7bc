package com.free.vpn.shoora.main.model

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.util.AppPref
import com.free.vpn.shoora.VpnApplication
import com.miderex.core.BaseVpnService
import com.miderex.sdk.PrepareChannel
import com.miderex.sdk.exposed.model.Server
import com.vpnsdk.lib.core.VpnCore
import com.vpnsdk.lib.core.VpnListener
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import vpn.core.server.listener.ServerSelectionListener

/**
 * The connection as the screens see it: state, traffic and current server, driven by [VpnCore].
 * Callbacks and LiveData values reach the main thread.
 */
class ConnectModel private constructor() {

    enum class State {
        Unconnected, Connecting, Connected;

        fun isConnected() = this == Connected
        fun isConnecting() = this == Connecting
        fun isUnconnected() = this == Unconnected
    }

    /** Speeds in bytes/s, duration in ms. */
    data class SpeedData(val upload: Long, val download: Long, val duration: Long)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = MainScope()

    @Volatile
    private var state = State.Unconnected
    private val stateData = MutableLiveData(State.Unconnected)
    private val connectData = MutableLiveData<SpeedData?>()
    @Volatile
    private var currentServer: Server? = null
    private val currentServerData = MutableLiveData<Server?>()

    private var permissionAction: ((Channel<Boolean>?) -> Unit)? = null
    private var closedAction: ((Int) -> Unit)? = null
    private var progressAction: ((Int) -> Unit)? = null
    private var processState = ""
    @Volatile
    private var progressStarted = false

    /** Reports of the VPN SDK. */
    private val listener = object : VpnListener {
        override fun onRequestPermission(channel: PrepareChannel) {
            mainHandler.post {
                val fetch = permissionAction
                if (fetch != null) fetch(channel.channel) else channel.channel.trySend(false)
            }
        }

        override fun onConnected() {
            AppPref.vpnConnectTimes += 1
            setState(State.Connected)
            connectData.postValue(SpeedData(0, 0, 0))
            mainHandler.post { progressAction?.invoke(3) }
        }

        override fun onStateChanged(state: Int) {
            when (state) {
                BaseVpnService.RUNNING_STATE_CONNECTING -> setState(State.Connecting)
                BaseVpnService.RUNNING_STATE_CONNECTED -> setState(State.Connected)
                BaseVpnService.RUNNING_STATE_STOPPED, BaseVpnService.RUNNING_STATE_CONNECT_FAIL ->
                    setState(State.Unconnected)
            }
        }

        override fun onConnectFailed(code: Int) {
            Log.i(TAG, "connect failed: $code at $processState")
            setState(State.Unconnected)
            // Consent refused -> revoked, server fetch failed (5) -> connection abort, anything else ->
            // establish error.
            val closedCode = when (code) {
                BaseVpnService.STOP_REASON_PERMISSION_FAIL -> BaseVpnService.STOP_REASON_ANDROID_REVOKE
                5 -> BaseVpnService.STOP_REASON_CONNECTION_ABORT
                else -> BaseVpnService.STOP_REASON_ESTABLISH_ERROR
            }
            mainHandler.post { closedAction?.invoke(closedCode) }
        }

        override fun onConnectionClosed(code: Int) {
            mainHandler.post { closedAction?.invoke(code) }
        }

        override fun onTraffic(upload: Long, download: Long, duration: Long) {
            connectData.postValue(SpeedData(upload, download, duration))
        }

        override fun onAction(action: String) {
            // Every attempt (a fix's too) starts with ACTION_VPN_CONNECTING.
            if (action == "com.miderex.vpnsdk.ACTION_VPN_CONNECTING") {
                progressStarted = false
                setState(State.Connecting)
            } else if (action == "com.miderex.vpnsdk.ACTION_FETCH_SERVERS" ||
                action == "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE"
            ) {
                // Progress step 2 starts the screen's stage loop, so it is sent once per attempt.
                if (!progressStarted) {
                    progressStarted = true
                    mainHandler.post { progressAction?.invoke(2) }
                }
            }
        }
    }

    init {
        VpnCore.setListener(listener)
        VpnCore.addServerSelectionListener(object : ServerSelectionListener {
            override fun onServerSelected(server: Server) {
                updateServer(server)
                scope.launch { AppPref.saveCurrentServer(server) }
            }
        })
        scope.launch {
            val saved = AppPref.getCurrentServer()
            if (currentServer == null && saved != null) updateServer(saved)
        }
    }

    fun getState(): State = state

    fun getStateData(): LiveData<State> = stateData

    fun getConnectData(): LiveData<SpeedData?> = connectData

    fun getCurrentServerData(): LiveData<Server?> = currentServerData

    fun getCurrentServer(): Server? = currentServer

    /**
     * Makes [server] the current server and saves it; while connected the VPN moves to it.
     */
    fun setCurrentServer(server: Server?) {
        updateServer(server)
        scope.launch { AppPref.saveCurrentServer(server) }
        if (state.isConnected()) VpnCore.changeServer(context(), server)
    }

    fun setFetchVpnPermission(action: ((Channel<Boolean>?) -> Unit)?) {
        permissionAction = action
    }

    fun setOnConnectionClosed(action: ((Int) -> Unit)?) {
        closedAction = action
    }

    fun setOnConnectProgress(action: ((Int) -> Unit)?) {
        progressAction = action
    }

    /** Records the connect stage ("p0".."p5") the screen shows; it is logged when a connect fails. */
    fun setConnectProcessState(state: String) {
        processState = state
    }

    /**
     * Connects to the current server. [force] connects even while connecting or connected.
     */
    fun connectServer(force: Boolean, fromAuto: Boolean) {
        if (!startAttempt(force, fromAuto)) return
        VpnCore.connect(context(), currentServer)
    }

    /**
     * Connects with no chosen server: the SDK picks the best free one and reports it back.
     */
    fun autoConnect(force: Boolean, fromAuto: Boolean) {
        if (!startAttempt(force, fromAuto)) return
        VpnCore.connect(context(), null)
    }

    fun stopConnection() {
        VpnCore.stop(context())
    }

    /** Stops the VPN whatever its state and connects again to the current server. */
    fun fixConnection() {
        VpnCore.fix(context())
    }

    private fun startAttempt(force: Boolean, fromAuto: Boolean): Boolean {
        if (!force && !state.isUnconnected()) return false
        Log.i(TAG, "connect, fromAuto=$fromAuto")
        progressStarted = false
        setState(State.Connecting)
        return true
    }

    /** Only changes are published: a repeated Connecting would restart the screen's progress. */
    @Synchronized
    private fun setState(newState: State) {
        if (state == newState) return
        state = newState
        onMain { stateData.value = newState }
    }

    private fun updateServer(server: Server?) {
        currentServer = server
        onMain { currentServerData.value = server }
    }

    /** Runs at once on the main thread, else posts in order to it. */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    private fun context() = VpnApplication.getInstance()

    companion object {
        private const val TAG = "ConnectModel"
        private val INSTANCE by lazy { ConnectModel() }

        @JvmStatic
        fun instance(): ConnectModel = INSTANCE
    }
}
