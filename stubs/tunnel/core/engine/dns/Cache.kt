package tunnel.core.engine.dns

import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the tunnel engine's host cache: host -> kind (1 bypass, 2 pass). */
class Cache private constructor() {
    val hosts = ConcurrentHashMap<String, Int>()

    fun add(host: String, kind: Int) {
        hosts[host] = kind
    }

    fun remove(host: String, kind: Int) {
        hosts.remove(host, kind)
    }

    companion object {
        private val instance = Cache()
        fun getInstance() = instance
    }
}
