/*
 * Runs one VPN connect attempt as a suspending extension on VpnRepository, and the isConnecting
 * flag admits one attempt at a time. The steps run in a fixed order: report start statistics,
 * prepare, get VPN permission through prepareChannel if needed, bind the service and wait for any
 * other VPN to be replaced, fetch a server, set bypass hosts, start the tunnel and wait for it to
 * connect. Each failing step broadcasts or reports as needed, then calls onConnectFailed with a
 * stop reason and returns. The lazily shared IpManager supplies the bypass hosts and the
 * preferences for notifications and the saved connect count.
 */
package com.miderex.sdk

import android.content.Context

import com.miderex.core.BaseVpnService
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.sdk.connection.model.AllServers

import app.client.common.util.VpnLog
import app.client.common.util.VpnSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import vpn.sdk.core.SdkState
import vpn.sdk.core.ServerRepository
import vpn.sdk.core.config.IpManager
import vpn.sdk.core.stats.StatsReporter
import vpn.sdk.core.stats.monitor.TrafficMonitor

// Lazily creates the shared IpManager with double-checked locking.
private fun ipManager(): IpManager {
    // The outer check skips the lock once an instance exists; the inner check keeps two threads
    // that both passed the outer check from each creating one.
    if (IpManager.instance == null) {
        synchronized(IpManager::class.java) {
            if (IpManager.instance == null) {
                IpManager.instance = IpManager()
            }
        }
    }
    return IpManager.instance!!
}

internal suspend fun VpnRepository.startVpn(context: Context) {
    // Only the caller that flips isConnecting from false to true goes on; a concurrent call
    // returns at once instead of waiting for that attempt.
    if (!isConnecting.compareAndSet(false, true)) {
        VpnLog.info("vpn connecting, abort connect vpn, wait for reponse")
        return
    }

    StatsReporter.launch { StatsReporter.onConnectStart() }

    // This count is read before the attempt; on success one is added to it and saved below.
    val connectCount = SdkState.connectCount()
    StatsReporter.launch { StatsReporter.onConnectCount(connectCount) }

    val servers: AllServers? = SdkState.cachedServers()
    // With no cached server list, a time of 0 is reported.
    val serversTime = servers?.time ?: 0L
    StatsReporter.launch { StatsReporter.onServerListTime(serversTime) }
    StatsReporter.launch { StatsReporter.onConnecting() }

    sendAction("com.miderex.vpnsdk.ACTION_VPN_CONNECTING")

    // If preparation fails, the attempt ends with the bind-service stop reason.
    val prepareVpnResult = prepareAsync().await()
    if (!prepareVpnResult) {
        onConnectFailed(
            context,
            BaseVpnService.STOP_REASON_BIND_SERVICE_ERROR,
        )

        return
    }

    if (!isVpnPermissionGranted(
            context,
        )
    ) {
        // the listener answers the permission request through the channel
        listener?.let { vpnListener ->
            prepareChannel.ensureOpen()
            vpnListener.onRequestPermission(prepareChannel)
        }

        // ensureOpen is called again here, so the wait below also happens when no listener is set.
        prepareChannel.ensureOpen()
        // Any answer other than true ends the attempt with STOP_REASON_PERMISSION_FAIL.
        val permissionGranted: Boolean = prepareChannel.awaitAnswer()
        if (!permissionGranted) {
            onConnectFailed(
                context,
                BaseVpnService.STOP_REASON_PERMISSION_FAIL,
            )

            return
        }
    }

    bindVpnService(context)

    // NonCancellable lets this wait finish even if the calling coroutine is cancelled, so its
    // result is always checked.
    val replaceResult = withContext(NonCancellable) { awaitServiceReplaced() }
    if (!replaceResult) {
        sendAction("com.miderex.vpnsdk.ACTION_VPN_FAIL")

        onConnectFailed(
            context,
            BaseVpnService.STOP_REASON_REPLACE_OTHER_VPN_FAIL,
        )

        return
    }
    sendAction("com.miderex.vpnsdk.ACTION_FETCH_SERVERS")

    val result = ServerRepository.fetchServerAsync(
        connectDispatcher,
    ).await()

    // A missing result and a result with no proxy are both treated as a failed server fetch.
    if (result == null || result.first == null) {
        StatsReporter.launch { StatsReporter.onFetchServerFailed() }
        sendAction("com.miderex.vpnsdk.ACTION_VPN_FAIL")

        onConnectFailed(
            context,
            5,
        )

        return
    }

    currentCity = result.second

    sendAction("com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE")

    StatsReporter.reportStage(
        500,
    )

    // onServerSelected runs in GlobalScope, so the connect does not wait for it.
    GlobalScope.launch { onServerSelected(result) }

    // Connect mode 2 takes the global-mode hosts, and any other mode takes the default-mode hosts;
    // the third argument is true only in the non-global case.
    val useGlobalHosts = VpnSettings.instance.connectMode() == 2
    val bypassHosts =
        if (useGlobalHosts) {
            ipManager().globalModeHosts()
        } else {
            ipManager().defaultModeHosts()
        }?.toMutableList()
    updateBypassHosts(
        context,
        bypassHosts,
        !useGlobalHosts,
        true,
    )

    val trafficLog: RealTimeTrafficLog? = TrafficMonitor.currentSnapshot()?.let {
        it.refresh()
        it.log
    }

    // result.first was checked above, so this list holds exactly one proxy.
    val proxies = listOfNotNull(result.first)

    val enableNotification = ipManager().preferences().getInt(
        "enableNotification",
        0,
    )
    // Only a stored 1 turns notifications off.
    val isEnableNotification = enableNotification != 1
    // Establishing the tunnel is not awaited here; awaitTunnelConnected below reports the outcome.
    GlobalScope.launch(connectDispatcher) {
        establishTunnel(
            trafficLog,
            proxies,
            isEnableNotification,
        )
    }

    val connected = withContext(NonCancellable) { awaitTunnelConnected() }
    if (connected) {
        StatsReporter.launch { StatsReporter.onConnectSucceeded() }
        StatsReporter.launch { StatsReporter.onConnectFinished() }

        // store the connect count only when it changed
        val newConnectCount = SdkState.connectCount() + 1
        // For example, if connectCount() returns 3, then 4 is written under "ConnectCount" unless
        // savedConnectCount is already 4.
        if (SdkState.savedConnectCount != newConnectCount) {
            SdkState.savedConnectCount = newConnectCount
            ipManager().preferences().edit().putInt("ConnectCount", newConnectCount).apply()
        }

        // connect success
        isConnecting.set(false)
        isConnected.set(true)
        sendAction("com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS")
        sendAction("com.miderex.vpnsdk.ACTION_VPN_SUCCESS")

        listener?.onConnected()

        // notifyConnected runs on the main thread without holding up the return.
        GlobalScope.launch(Dispatchers.Main) { notifyConnected(result) }
        return
    }

    // connect fail
    StatsReporter.launch { StatsReporter.onConnectError() }

    sendAction(
        "com.miderex.vpnsdk.ACTION_VPN_FAIL",
    )
    // The tunnel never reported connected.
    onConnectFailed(
        context,
        BaseVpnService.STOP_REASON_ESTABLISH_ERROR,
    )
}
