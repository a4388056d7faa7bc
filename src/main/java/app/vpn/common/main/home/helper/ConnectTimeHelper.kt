package app.vpn.common.main.home.helper

import android.content.Context
import android.content.SharedPreferences
import app.pref.PrefStore
import app.util.AppPref
import com.free.vpn.shoora.VpnApplication

/**
 * The main screen's auto-connect on resume: armed by [refresh] on each entry through the splash,
 * used up by [start], turned off by a user stop.
 */
object ConnectTimeHelper : PrefStore {

    private const val DELAY_MS = 1500L

    override fun getPrefs(): SharedPreferences =
        VpnApplication.getInstance().getSharedPreferences("connect_time", Context.MODE_PRIVATE)

    private var armed by boolPref("key_auto_connect_enabled", false)

    /** Set once the splash has run in this process; auto-connect waits for it. */
    @Volatile
    private var initialized = false

    fun markInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    fun setEnabled(enabled: Boolean) {
        armed = enabled
    }

    fun isEnabled(): Boolean = initialized && armed

    /** Wait before the auto-connect countdown starts, in ms. */
    fun getDelay(): Long = DELAY_MS

    /** An auto-connect has started: it is used up until the next [refresh]. */
    fun start() {
        armed = false
    }

    /** Arms the auto-connect again. */
    fun refresh() {
        armed = true
    }

    /** Whether a connection has ever been made. */
    fun hasConnected(): Boolean = AppPref.vpnConnectTimes > 0
}
