/*
 * Opens the SDK's private preferences file, named NAME, through the application that VpnCore.init
 * stored.
 */
package core.vpn.common.prefs

import android.content.Context
import android.content.SharedPreferences
import com.vpnsdk.lib.core.VpnCore

/** The SDK's preferences ("enableNotification": 1 = off, "daemonNotification", "ConnectCount"). */
class SdkPreferences {
    /**
     * Throws if called before VpnCore.init has set the lateinit app.
     */
    fun preferences(): SharedPreferences = VpnCore.app.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    companion object {
        const val NAME = "vpn_sdk"
        var instance: SdkPreferences? = null
    }
}
