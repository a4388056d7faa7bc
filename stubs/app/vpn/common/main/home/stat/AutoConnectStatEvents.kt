/** Stand-in for the analytics service's auto-connect events: logged only. */
package app.vpn.common.main.home.stat

object AutoConnectStatEvents {
    fun track(event: String, vararg params: Pair<String, String>) = AnalyticsTracker.logEvent(event, *params)
}
