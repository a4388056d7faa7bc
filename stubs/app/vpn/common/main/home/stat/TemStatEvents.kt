/** Stand-in for the analytics service's temporary events: logged only. */
package app.vpn.common.main.home.stat

object TemStatEvents {
    fun track(event: String, vararg params: Pair<String, String>) = AnalyticsTracker.logEvent(event, *params)
}
