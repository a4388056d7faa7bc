package app.client.common.util

import com.vpnsdk.lib.core.VpnConfig

/** The SDK's settings, from the [VpnConfig] handed to VpnCore.init. */
class VpnSettings {
    @Volatile
    internal var config: VpnConfig? = null

    /** The connect mode of the config (2: global mode); 0 before init. */
    fun connectMode(): Int = config?.connectMode ?: 0

    companion object {
        val instance = VpnSettings()
    }
}
