package vpn.sdk.core.config

import android.content.Context
import android.content.SharedPreferences
import com.vpnsdk.lib.core.VpnCore
import core.vpn.common.prefs.SdkPreferences

/** The hosts that bypass the tunnel in each connect mode, kept in the SDK's preferences. */
class IpManager {
    fun globalModeHosts(): Set<String>? = preferences().getStringSet("globalModeHosts", null)

    fun defaultModeHosts(): Set<String>? = preferences().getStringSet("defaultModeHosts", null)

    fun preferences(): SharedPreferences = VpnCore.app.getSharedPreferences(SdkPreferences.NAME, Context.MODE_PRIVATE)

    companion object {
        var instance: IpManager? = null
    }
}
