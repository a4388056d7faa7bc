package tunnel.core.engine.dns

/** Stand-in for the tunnel engine's upstream DNS address. */
data class DnsAddress(val host: String, val port: Int)

/** Stand-in for the tunnel engine's remote (proxy) DNS address. */
data class RemoteAddress(val host: String, val port: Int, val type: Int)

/** Stand-in for the tunnel engine's ACL rule set. */
class RuleSet(val rules: String)

/** Stand-in for the tunnel engine's DNS probe settings. */
class DnsProbe
