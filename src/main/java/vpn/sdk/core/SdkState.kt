package vpn.sdk.core

import android.content.Context
import com.miderex.sdk.connection.model.AllServers
import com.vpnsdk.lib.core.VpnCore
import core.vpn.common.prefs.SdkPreferences

/** Connect count and server-list state of the SDK. */
object SdkState {
    /** The connect count last written to the preferences. */
    var savedConnectCount = 0

    @Volatile
    internal var allServers: AllServers? = null

    /** Successful connects so far. */
    fun connectCount(): Int =
        VpnCore.app.getSharedPreferences(SdkPreferences.NAME, Context.MODE_PRIVATE).getInt("ConnectCount", 0)

    /** The last server list read, null before the first read. */
    fun cachedServers(): AllServers? = allServers
}
