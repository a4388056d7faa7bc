package shared.vpn.app.core.module.track

/** Stand-in for the UI analytics service: records nothing. */
object UiEvents {
    fun track(event: String, value: String) {}

    fun trackScreen(screen: String) {}
}
