package app.ad

/**
 * The back-to-app interstitial: its placement, and its load through AdManager.
 */
object InterstitialAdManager {
    private var loading = false

    /** True while a load is running. */
    fun isBusy(): Boolean = loading

    fun getPlacement(): String = "back_1_int"

    fun loadAd() {
        loading = true
        AdManager.prepareInterstitialAd(getPlacement()) { loading = false }
    }
}
