/** Stand-in for the analytics service: events go to the log only. */
package app.vpn.common.main.home.stat

import android.util.Log

object AnalyticsTracker {
    /**
     * Parameters are only formatted into one debug line tagged Analytics, e.g. track("open",
     * "home", "k" to "v") logs "open source=home [(k, v)]".
     */
    fun track(event: String, source: String, vararg params: Pair<String, String>) = log("$event source=$source ${params.toList()}")

    fun trackShow(name: String) = log("show $name")

    fun trackEvent(message: String) = log(message)

    fun logEvent(name: String, vararg params: Pair<String, String>) = log("$name ${params.toList()}")

    fun trace(msg: String) = log(msg)

    internal fun log(msg: String) {
        Log.d("Analytics", msg)
    }
}
