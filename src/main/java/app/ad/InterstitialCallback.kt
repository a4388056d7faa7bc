package app.ad

/**
 * Passed to the ad SDK with a full-screen ad; runs callback once the ad is closed.
 */
class InterstitialCallback(private val callback: () -> Unit) {
    fun onAdClosed() = callback()
}
