package tunnel.core.engine.server

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import com.miderex.core.BaseVpnService
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import tunnel.core.engine.process.ProcessPool

/** Stand-in for the engine's ACL dispatcher: accepts nothing. */
class AclDispatcher(val service: BaseVpnService, val context: Context, val pool: ProcessPool?) :
    CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob()) {
    var job: Job? = null
    fun accept() {}
}

/** Stand-in for the engine's DNS guard: reports a healthy connection once. */
class DnsGuard(val service: BaseVpnService, val proxy: Proxy) {
    var job: Job? = null
    fun check(onQuality: (Float, Float, Float, Boolean) -> Unit) = onQuality(1f, 0f, 1f, false)
}

/** The service's traffic, from the platform's per-app byte counters, sampled once a second. */
class TrafficMonitor(val service: BaseVpnService, val context: Context) :
    CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob()) {
    var job: Job? = null
    private val startTx = bytes(true)
    private val startRx = bytes(false)

    @Volatile
    private var current = Traffic(0, 0, 0, 0)

    suspend fun collect() {
        while (isActive) {
            val up = bytes(true) - startTx
            val down = bytes(false) - startRx
            current = Traffic(up, down, up - current.upload, down - current.download)
            if (service.getState() == BaseVpnService.RUNNING_STATE_CONNECTED) service.requestOtherPageUpdate(current)
            delay(1000)
        }
    }

    /** The latest sample; the flag tells whether any byte moved. */
    fun currentTraffic(): Pair<Traffic?, Boolean>? = current.let { it to (it.upload + it.download > 0) }

    /** The app's byte counter, or the device's where the platform keeps none per app. */
    private fun bytes(tx: Boolean): Long {
        val appBytes = if (tx) TrafficStats.getUidTxBytes(Process.myUid()) else TrafficStats.getUidRxBytes(Process.myUid())
        if (appBytes != TrafficStats.UNSUPPORTED.toLong()) return appBytes
        return (if (tx) TrafficStats.getTotalTxBytes() else TrafficStats.getTotalRxBytes()).coerceAtLeast(0)
    }
}
