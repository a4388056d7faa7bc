package app.vpn.common.main.home.helper

import com.core.feature.config.remote.PreferencesProvider

/** Main screen settings from remote config, with defaults. */
object HomeConfig {
    private fun prefs() = PreferencesProvider.getPreferences("buss", "home_config")

    /** Seconds between two refreshes of the connected native ad. */
    fun getAdRefreshInterval(): Int = prefs().getInt("ad_refresh_interval", 60)

    /** Launches before the lucky-wheel guide shows. */
    fun getTurntableGuideLaunchCount(): Int = prefs().getInt("turntable_guide_launch_count", 3)

    /** Seconds before the connect click guide shows. */
    fun getClickGuideDelay(): Int = prefs().getInt("click_guide_delay", 5)

    /** Minutes between two update dialogs. */
    fun getUpdateDialogInterval(): Long = prefs().getInt("update_dialog_interval", 1440).toLong()
}
