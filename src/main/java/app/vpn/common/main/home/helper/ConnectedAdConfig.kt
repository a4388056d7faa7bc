package app.vpn.common.main.home.helper

import com.core.feature.config.remote.PreferencesProvider

/** Whether the dialog after connecting shows, from remote config (off by default). */
object ConnectedAdConfig {
    fun shouldShowDialog(): Boolean =
        PreferencesProvider.getPreferences("buss", "connected_ad").getBoolean("show_dialog", false)
}
