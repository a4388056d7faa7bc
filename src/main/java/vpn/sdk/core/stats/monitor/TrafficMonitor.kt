package vpn.sdk.core.stats.monitor

import com.miderex.core.model.RealTimeTrafficLog

/** The SDK's traffic monitor: the traffic log handed to the service for each session. */
object TrafficMonitor {
    private val snapshot = Snapshot()

    fun currentSnapshot(): Snapshot? = snapshot

    class Snapshot {
        var log: RealTimeTrafficLog? = null

        /** Starts a new session log. */
        fun refresh() {
            log = RealTimeTrafficLog()
        }
    }
}
