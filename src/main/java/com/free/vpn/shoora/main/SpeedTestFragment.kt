package com.free.vpn.shoora.main

import com.core.feature.config.remote.PreferencesProvider

/** The speed test's settings from remote config. */
object SpeedTestFragment {
    /** The remote config value of key, or null when remote config has none. */
    fun getConfig(key: String): String? = PreferencesProvider.getPreferences("buss", "speed_test").getString(key, null)
}
