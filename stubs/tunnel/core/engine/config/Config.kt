package tunnel.core.engine.config

/** Stand-in for the tunnel engine's address plan: local SOCKS5, local DNS, tun addresses and the second proxy. */
data class Config(
    val socks5Host: String, val socks5Port: Int,
    val dnsHost: String, val dnsPort: Int,
    val tunDnsServer: String, val tunAddress: String, val fakeDnsRange: String,
    val usaHost: String, val usaPort: Int
)
