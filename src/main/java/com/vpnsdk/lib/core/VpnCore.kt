package com.vpnsdk.lib.core

import android.app.Application
import android.app.Service
import android.content.Context
import app.client.common.util.VpnSettings
import com.miderex.core.BaseVpnService
import com.miderex.sdk.ChangeProxyAppsErrorMessage
import com.miderex.sdk.LogStartVpnService
import com.miderex.sdk.startVpn
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.changePhysicsVpnServerFromAnyWhere
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.stopVpnAnyway
import com.miderex.sdk.stopVpnServiceFromAnyWhere
import core.vpn.common.prefs.SdkPreferences
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import vpn.core.server.listener.ServerSelectionListener

/** The VPN SDK's entry for the app. */
object VpnCore {
    internal lateinit var app: Application
    lateinit var repository: VpnRepository
        private set

    /** The server to connect to; null: the best free server. */
    @Volatile
    internal var selectedServer: Server? = null

    /** The server config the app was given by its remote config. */
    @Volatile
    internal var serverConfig: String? = null

    fun init(app: Application, serviceClass: Class<out Service>, config: VpnConfig) {
        this.app = app
        VpnSettings.instance.config = config
        repository = VpnRepository(app, serviceClass)
    }

    fun setServerConfig(config: String) {
        serverConfig = config
    }

    /** Kept here, so the app may register before init. */
    @Volatile
    internal var listener: VpnListener? = null
    internal val serverSelectionListeners = CopyOnWriteArrayList<ServerSelectionListener>()

    fun setListener(listener: VpnListener?) {
        this.listener = listener
    }

    fun addServerSelectionListener(listener: ServerSelectionListener) {
        serverSelectionListeners.add(listener)
    }

    /** Connects to [server] (null: the best free server); ignored while a connect runs. */
    fun connect(context: Context, server: Server?) {
        selectedServer = server
        repository.log.debug(LogStartVpnService)
        if (repository.isConnecting.get()) return
        repository.connectingJob = GlobalScope.launch { repository.startVpn(context) }
    }

    fun stop(context: Context) {
        if (repository.isDisconnecting.get()) return
        repository.disconnectingJob = GlobalScope.launch {
            repository.stopVpnServiceFromAnyWhere(context, BaseVpnService.STOP_REASON_NORMAL)
        }
    }

    /** Selects [server] and moves a live connection there. */
    fun changeServer(context: Context, server: Server?) {
        selectedServer = server
        GlobalScope.launch { repository.changePhysicsVpnServerFromAnyWhere(context) }
    }

    /** Ends whatever connection state there is, then connects again to the selected server. */
    fun fix(context: Context) {
        GlobalScope.launch {
            repository.stopVpnAnyway(context)
            connect(context, selectedServer)
        }
    }

    fun isConnected(): Boolean = repository.isConnected.get()

    /** [notProxyApps] bypass the tunnel from now on. */
    fun changeProxyApps(notProxyApps: List<String>) {
        repository.notProxyApps = notProxyApps
        try {
            repository.binder?.changeProxyApps(notProxyApps, null, true)
        } catch (e: Exception) {
            repository.log.error(ChangeProxyAppsErrorMessage)
        }
    }

    /** Turns the service's keep-alive notification on or off, now and for later binds. */
    fun changeVpnNotification(enable: Boolean) {
        app.getSharedPreferences(SdkPreferences.NAME, Context.MODE_PRIVATE).edit()
            .putInt("enableNotification", if (enable) 0 else 1).apply()
        repository.binder?.changeVpnNotification(enable)
    }
}
