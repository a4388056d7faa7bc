package com.free.vpn.app.data.config

import com.core.feature.config.remote.PreferencesProvider

/** App settings from remote config, with defaults when it has none. */
object AppConfig {
    /** The VPN SDK's check interval in seconds. */
    fun getIntervalSeconds(): Int = PreferencesProvider.getPreferences("buss", "app").getInt("interval_seconds", 30)
}
