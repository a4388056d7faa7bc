package tunnel.core.engine.config

import java.net.InetSocketAddress

/** Stand-in for the tunnel engine's current addresses, replaced on every connect. */
object DnsHost {
    var localSocket = InetSocketAddress("127.0.0.1", 1300)
    var domainSocket = InetSocketAddress("127.0.0.1", 5300)
    var usaSocket = InetSocketAddress("127.0.0.1", 1893)
    var config = Config("127.0.0.1", 1300, "127.0.0.1", 5300, "172.19.0.2", "172.19.0.1", "10.20.211.1", "127.0.0.1", 1893)
}
