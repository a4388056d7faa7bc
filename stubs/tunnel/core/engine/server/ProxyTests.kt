package tunnel.core.engine.server

import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tunnel.core.engine.dns.DnsProbe
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** The proxy's ping: the time in ms of a TCP connect to its host and port, -1 when it fails. */
class PingTest(val service: BaseVpnService, val proxy: Proxy) {
    suspend fun run(): Int = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                service.protect(socket)
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(proxy.host ?: "", proxy.port), 3000)
                ((System.nanoTime() - start) / 1_000_000).toInt()
            }
        } catch (e: Exception) {
            -1
        }
    }
}

/** Stand-in for the engine's DNS quality test: scores the proxy by its ping alone (score, latency, progress, tcp-only, level). */
@Suppress("UNUSED_PARAMETER")
class DnsQosTest(val service: BaseVpnService, val proxy: Proxy, probe: DnsProbe?, dispatcher: CoroutineDispatcher?, file: File?) {
    suspend fun run(): Pair<List<Float>, HashMap<String, String>?> {
        val ping = PingTest(service, proxy).run()
        return listOf(if (ping < 0) 0f else 1f, ping.toFloat(), 1f, 0f, 2f) to null
    }
}
