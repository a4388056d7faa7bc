package com.vpnsdk.lib.core

/** The settings the app hands to [VpnCore.init]. */
class VpnConfig {
    internal var networkAlert = false
    internal var connectMode = 0
    internal var intervalMillis = 0L

    fun setNetworkAlertSwitch(enabled: Boolean) {
        networkAlert = enabled
    }

    /** 2: global mode (the global host list); any other value: default mode. */
    fun setMode(mode: Int) {
        connectMode = mode
    }

    fun setIntervalMillis(ms: Long) {
        intervalMillis = ms
    }
}
