/** Stand-in for the ad SDK's interstitial mediation: no fill, so nothing is ready unless a test fills a placement. */
package com.lib.core.ads.mediation.core.interstitial

import android.content.Intent
import com.free.vpn.shoora.VpnApplication
import com.norderel.feature.ad.admob.adapter.activity.FullAdActivity

object AdMediation {
    private val filled = mutableSetOf<String>()

    /** Click handler of the interstitial on screen; FullAdActivity passes it the click count. */
    internal var clickHandler: ((Int) -> Unit)? = null

    /** For tests only: gives the placement one ad. */
    fun fill(placement: String) {
        filled += placement
    }

    fun setPreloadEnabled(enabled: Boolean) {}

    /** Placements are enabled; no remote ad config is fetched. */
    fun isEnabled(placement: String): Boolean = true

    fun isReady(placement: String): Boolean = placement in filled

    fun prepare(placement: String, onResult: (Boolean) -> Unit) = onResult(isReady(placement))

    fun preload(placement: String) {}

    fun loadSerial(placements: List<String>) {}

    /** Shows the placement's ad in FullAdActivity; false when it has none. */
    fun showInterstitial(
        placement: String,
        forcePreload: Boolean?,
        forceReuse: Boolean,
        clickHandler: (Int) -> Unit,
    ): Boolean {
        if (!filled.remove(placement)) return false
        this.clickHandler = clickHandler
        val app = VpnApplication.getInstance()
        app.startActivity(Intent(app, FullAdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
