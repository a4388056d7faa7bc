package core.vpn.common.task

import com.miderex.sdk.exposed.model.Server
import com.vpnsdk.lib.core.VpnCore
import kotlinx.coroutines.CoroutineScope

/** Connects to [server], or to the server selected in VpnCore when null, after a server change. */
class ServerChangeTask(private val server: Server?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VpnCore.connect(VpnCore.app, server ?: VpnCore.selectedServer)
    }
}
