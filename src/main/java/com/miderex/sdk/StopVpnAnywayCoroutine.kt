/*
 * Stops the VPN from any state. A pending connect is cancelled and stopped, a running disconnect
 * is awaited, and a live connection is stopped with the normal reason. If the VPN process is then
 * unbound, an error is logged and the service is stopped with the bind-error reason.
 */
package com.miderex.sdk

import android.content.Context

import com.miderex.core.BaseVpnService

import kotlinx.coroutines.cancelAndJoin

internal suspend fun VpnRepository.stopVpnAnyway(context: Context) {
    if (isConnecting.get()) {
        log.debug(AbortPreConnectingLog)
        connectingJob?.cancelAndJoin()
        stopVpnService(context, BaseVpnService.STOP_REASON_CONNECTION_ABORT)
        // suspend on the toggle lock
        toggleLock.awaitSettled()
    }

    if (isDisconnecting.get()) {
        log.debug(AbortPreDisconnectingLog)
        disconnectingJob?.join()
    }
    if (isConnected.get()) {
        log.debug(AbortPreConnectionLog)
        stopVpnService(context, BaseVpnService.STOP_REASON_NORMAL)
        toggleLock.awaitSettled()
    }
    if (isVpnProcessBoundAsync().await()) {
        return
    }
    log.error(BindVpnServiceErrorLog)
    stopVpnService(context, BaseVpnService.STOP_REASON_BIND_SERVICE_ERROR)
}
