package app.ad

import com.free.vpn.shoora.VpnApplication

/** The app's state as the ads see it. */
object AppStatus {
    private var connected = false
    private var userExit = false

    /** The main screen starts a session: not connected, not left by the user. */
    fun start() {
        connected = false
        userExit = false
    }

    /** True while one of the app's screens is started. */
    fun isForeground(): Boolean = VpnApplication.getInstance().foregroundCount > 0

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    fun setUserExit(exit: Boolean) {
        userExit = exit
    }
}
