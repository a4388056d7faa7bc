package com.vpnsdk.lib.core

import com.miderex.sdk.PrepareChannel

/** What the SDK tells the app; called from the SDK's background threads. */
interface VpnListener {
    /** VPN consent is needed: answer with channel.channel.offer(true/false). */
    fun onRequestPermission(channel: PrepareChannel)
    fun onConnected()

    /** BaseVpnService.RUNNING_STATE_* as the service reports it. */
    fun onStateChanged(state: Int)

    /** A connect attempt failed: 3 tunnel not up, 5 no server, 8 replace failed, 10 no service, 11 no consent. */
    fun onConnectFailed(code: Int)

    /** A live connection ended with the service's stop reason. */
    fun onConnectionClosed(code: Int)

    /** Speeds in bytes/s, duration in ms. */
    fun onTraffic(upload: Long, download: Long, duration: Long)

    /** Every com.miderex.vpnsdk.ACTION_* the SDK sends. */
    fun onAction(action: String)
}
