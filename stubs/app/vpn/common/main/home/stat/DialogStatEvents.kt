/** Stand-in for the analytics service's dialog events: logged only. */
package app.vpn.common.main.home.stat

object DialogStatEvents {
    fun show(dialog: String, from: String, reason: String = "") = AnalyticsTracker.log("dialog show $dialog from=$from $reason")

    fun confirm(dialog: String, action: String, result: String, from: String = "") =
        AnalyticsTracker.log("dialog $dialog $action=$result from=$from")
}
