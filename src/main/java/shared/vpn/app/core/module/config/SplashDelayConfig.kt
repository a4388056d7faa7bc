package shared.vpn.app.core.module.config

import com.core.feature.config.remote.PreferencesProvider

/** How long the splash waits, in ms, from remote config with defaults. */
object SplashDelayConfig {
    private fun prefs() = PreferencesProvider.getPreferences("buss", "splash_delay")

    /** Wait of the splash shown on coming back to the app. */
    fun backDelay(): Int = prefs().getInt("back_delay", 2000)

    /** Wait of the splash at launch. */
    fun launchDelay(): Int = prefs().getInt("launch_delay", 2000)
}
