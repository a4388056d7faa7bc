package tunnel.core.engine.server

import android.content.Context
import android.net.VpnService
import com.miderex.core.model.Proxy
import tunnel.core.engine.dns.LocalDnsResolver
import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the engine's local DNS server: holds the proxy and the host callbacks its resolver uses. */
class DnsServer(
    val service: VpnService, val context: Context, var proxy: Proxy,
    val query: (String, String) -> List<String>, val insert: (String, String, List<String>) -> Unit, val log: (String) -> Unit
) {
    companion object {
        val resolvers: MutableMap<DnsServer, LocalDnsResolver> = ConcurrentHashMap()
    }
}
