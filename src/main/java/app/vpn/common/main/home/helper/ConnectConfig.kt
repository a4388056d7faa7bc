package app.vpn.common.main.home.helper

import com.core.feature.config.remote.PreferencesProvider

/** Connect settings from remote config, with defaults. */
object ConnectConfig {
    private fun prefs() = PreferencesProvider.getPreferences("buss", "connect_config")

    /**
     * The speed-up offer after connecting: [status] 0 turns it off, [interval] connections are
     * skipped between two offers, [serverType] is "normal", "vip" or "normal,vip".
     */
    class SpeedUpOffer(val status: Int, var interval: Int, val serverType: String)

    fun getSpeedUpOffer(): SpeedUpOffer = prefs().run {
        SpeedUpOffer(getInt("speed_up_status", 1), getInt("speed_up_interval", 0), getString("speed_up_server_type", null) ?: "normal")
    }

    /** Connect timeout of the first connection, in seconds. */
    fun getFirstConnectTimeout(): Int = prefs().getInt("first_connect_timeout", 60)

    /** Connect timeout, in seconds. */
    fun getConnectTimeout(): Int = prefs().getInt("connect_timeout", 45)
}
