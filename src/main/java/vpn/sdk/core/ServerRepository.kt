package vpn.sdk.core

import com.miderex.core.model.Proxy
import com.miderex.sdk.LogFetchServersFail
import com.miderex.sdk.SdkLog
import com.miderex.sdk.connection.model.AllServers
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServerVo
import com.vpnsdk.lib.core.VpnCore
import core.net.api.servers.model.Server
import core.net.api.servers.model.ServerList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import vpn.backend.BackendServer
import vpn.backend.VpnBackend

/** The VPN backend's server list, for connecting and for the server screen. */
object ServerRepository {
    /**
     * The server to connect to: the one selected in VpnCore (by backend id), else the best free one
     * by score. Null when the list cannot be read or the selected server is not in it.
     */
    fun fetchServerAsync(dispatcher: CoroutineDispatcher): Deferred<Pair<Proxy?, CityWithOneServerVo?>?> =
        GlobalScope.async(dispatcher) {
            val servers = load() ?: return@async null
            val selected = VpnCore.selectedServer
            val server = (if (selected != null) servers.firstOrNull { it.id == selected.serverId }
            else servers.filter { !it.premium }.maxByOrNull { it.score }) ?: return@async null
            Proxy(server.host, server.port, server.country, server.premium, server.id) to CityWithOneServerVo(
                server.cityId, server.city, server.countryName, server.country, server.premium,
                listOf(ServerVo(server.id, server.config, server.rating))
            )
        }

    /** Free servers as primary, premium ones as secondary; null when the list cannot be read. */
    suspend fun getServers(): ServerList? = withContext(Dispatchers.IO) {
        val servers = load()?.map {
            Server(it.score, it.city, it.countryName, it.country, it.premium, it.ping, it.id.toString(), it.ping.toString())
        } ?: return@withContext null
        ServerList(servers.filter { !it.premium }, servers.filter { it.premium })
    }

    private fun load(): List<BackendServer>? = try {
        VpnBackend.servers().also { SdkState.allServers = AllServers(System.currentTimeMillis()) }
    } catch (e: Exception) {
        SdkLog.error(LogFetchServersFail)
        null
    }
}
