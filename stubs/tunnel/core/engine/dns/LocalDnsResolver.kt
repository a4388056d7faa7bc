package tunnel.core.engine.dns

import android.content.Context
import android.net.VpnService
import com.miderex.core.model.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

/** Stand-in for the tunnel engine's local DNS resolver: it answers nothing and contacts no upstream. */
@Suppress("UNUSED_PARAMETER")
class LocalDnsResolver(
    service: VpnService, context: Context, protect: (DatagramSocket) -> Boolean, upstream: DnsAddress,
    socks: InetSocketAddress, usa: InetSocketAddress, rules: RuleSet, direct: Regex, var proxy: Proxy,
    query: (String, String) -> List<String>, insert: (String, String, List<String>) -> Unit, log: (String) -> Unit
) : CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob()) {
    var useProxyDns = false
    var remoteAddress = RemoteAddress("", 0, 0)

    /** Holds the bound channel; no query is served. */
    fun serve(channel: DatagramChannel, listen: InetSocketAddress) {}
}
