package tunnel.core.engine.dns

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet

/** Stand-in for the tunnel engine's resolver maps: fixed answers per host and hosts resolved locally. */
class Resolver private constructor() {
    val hostIps = ConcurrentHashMap<String, ConcurrentSkipListSet<String>>()
    val localHosts = ConcurrentSkipListSet<String>()

    companion object {
        private val instance = Resolver()
        fun getInstance() = instance
    }
}
