/*
 * Stops the VPN service once per disconnect. compareAndSet lets only one caller past, which
 * broadcasts the disconnecting action and stops with the given code when the process is bound.
 */
package com.miderex.sdk

import android.content.Context

import com.miderex.core.BaseVpnService

internal suspend fun VpnRepository.stopVpnServiceFromAnyWhere(context: Context, stopCode: Int) {
    // a disconnect is already in progress
    if (!isDisconnecting.compareAndSet(false, true)) {
        return
    }

    broadcastAction("com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING")

    if (isVpnProcessBoundAsync().await()) {
        stopVpnService(context, stopCode)
        isDisconnecting.set(false)
        isConnected.set(false)
        return
    }

    stopVpnService(context, BaseVpnService.STOP_REASON_BIND_SERVICE_ERROR)
}
