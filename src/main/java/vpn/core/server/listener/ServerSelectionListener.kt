package vpn.core.server.listener

import com.miderex.sdk.exposed.model.Server

/** Told the server a connect attempt picked. */
interface ServerSelectionListener {
    fun onServerSelected(server: Server)
}
