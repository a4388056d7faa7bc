package tunnel.core.engine.dns

import app.dns.DnsStore
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the tunnel engine's host router: one route per known address of a host, whose type
 * is 0 none, 1 to add to the ACL, 2 added, 3 to remove; commit hands the pending ones to DnsStore.
 */
object HostRouter {
    class Route(val host: String, val ip: String, var type: Int = 0)

    val routes = CopyOnWriteArrayList<Route>()

    /** The routes of [host]: its addresses known to the resolver, or the host itself when it is an IP. */
    fun routesOf(host: String): List<Route> {
        val ips = Resolver.getInstance().hostIps[host]?.toList()
            ?: listOf(host).filter { it.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}|[0-9a-fA-F]*:[0-9a-fA-F:]*")) }
        return ips.map { ip ->
            routes.firstOrNull { it.host == host && it.ip == ip } ?: Route(host, ip).also { routes.add(it) }
        }
    }

    /** Brings the route's type in line with the cache; true when it changed. */
    fun refresh(route: Route): Boolean {
        val wanted = Cache.getInstance().hosts.containsKey(route.host)
        val type = when {
            wanted && (route.type == 0 || route.type == 3) -> 1
            !wanted && route.type == 1 -> 0
            !wanted && route.type == 2 -> 3
            else -> route.type
        }
        return (type != route.type).also { route.type = type }
    }

    /** Refreshes every route; [clearMode] 1 clears the ACL at once instead of address by address. */
    fun rebuild(clearMode: Int) {
        DnsStore.clearMode = clearMode
        routes.forEach { refresh(it) }
    }

    fun remove(host: String) {
        routes.filter { it.host == host }.forEach {
            if (it.type == 2) it.type = 3 else routes.remove(it)
        }
    }

    /**
     * Publishes the pending routes to DnsStore, marking the lists dirty when [force] or when some are
     * pending; [cacheWritable] is unused here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun commit(force: Boolean = false, cacheWritable: Int = 1) {
        routes.removeAll { it.type == 0 }
        DnsStore.entries = routes.filter { it.type == 1 || it.type == 3 }
            .map { DnsStore.Entry(it.host, it.ip, it.type) }
        if (force || DnsStore.hostEntries().isNotEmpty()) DnsStore.bypassHostsDirty.set(true)
        if (force || DnsStore.ipEntries().isNotEmpty()) DnsStore.bypassIpsDirty.set(true)
    }

    /** Called by DnsStore when the ACL took an entry. */
    fun setType(host: String, ip: String, type: Int) {
        routes.filter { it.host == host && it.ip == ip }.forEach { it.type = type }
    }
}
