/** Stand-in for the event reporting service: logged only. */
package app.vpn.common.main.home.stat

object EventTracker {
    fun record(event: String) = AnalyticsTracker.log("record $event")

    fun track(event: String) = AnalyticsTracker.log("track $event")
}
