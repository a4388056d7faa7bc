/** Stand-in for the analytics service's entry events: logged only. */
package app.vpn.common.main.home.stat

object StatEvents {
    fun track(event: String, source: String) = AnalyticsTracker.track(event, source)
}
