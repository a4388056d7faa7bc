package app.vpn.common.main.home.helper

import app.vpn.common.main.home.stat.AnalyticsTracker
import com.core.feature.config.remote.PreferencesProvider

/** The entry button at the top of the main screen, from remote config: by default the speed test. */
object SpeedTestEntry {
    /** An operation the entry opens: its [icon] and [link] (a web or app address). */
    data class Operation(val icon: String?, val link: String?)

    data class MainTopInfo(val availableInConnected: Boolean, val isSwitchOn: Boolean, val openType: String, val operation: Operation)

    fun getMainTopInfo(): MainTopInfo = PreferencesProvider.getPreferences("buss", "main_top_entry").run {
        MainTopInfo(
            getBoolean("available_in_connected", false),
            getBoolean("switch", true),
            getString("open_type", null) ?: "speedtest",
            Operation(getString("icon", null), getString("link", null))
        )
    }

    /** Records that the entry was shown. */
    fun showEntry(data: MainTopInfo) = AnalyticsTracker.trackShow("main_top_${data.openType}")
}
