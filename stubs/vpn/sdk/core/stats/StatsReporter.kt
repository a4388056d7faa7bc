/*
 * Events go to debug logs tagged StatsReporter; the inherited coroutine scope is never used to
 * launch work.
 */
package vpn.sdk.core.stats

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Stand-in for the SDK's connect statistics service: each event is only logged, nothing is sent. */
object StatsReporter : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {
    private fun report(event: String) {
        Log.d("StatsReporter", event)
    }

    fun onConnectStart() = report("connect start")
    fun onConnectCount(count: Int) = report("connect count $count")
    fun onServerListTime(time: Long) = report("server list time $time")
    fun onConnecting() = report("connecting")
    fun onFetchServerFailed() = report("fetch server failed")
    fun reportStage(stage: Int) = report("stage $stage")
    fun onConnectSucceeded() = report("connect succeeded")
    fun onConnectFinished() = report("connect finished")
    fun onConnectError() = report("connect error")
}
