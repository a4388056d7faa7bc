package com.free.vpn.shoora.core.config

import android.content.Context
import android.net.ConnectivityManager
import com.core.feature.config.remote.PreferencesProvider
import com.free.vpn.shoora.VpnApplication

/**
 * Network state and the remote "network_status" settings: the ad click limit and the splash ad
 * priority, with defaults when remote config has no value.
 */
object NetworkStatus {
    private fun config() = PreferencesProvider.getPreferences("buss", "network_status")

    fun isNetworkAvailable(): Boolean {
        val cm = VpnApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** Ad clicks allowed in one click window. */
    fun getClickLimit(): Int = config().getInt("click_limit", 3)

    /** Which splash ad comes first; "open" prefers the open ad. */
    fun priority(): String = config().getString("priority", "open") ?: "open"
}
