package app.vpn.common.main.home.helper

import app.util.AppPref

/** VIP times come from the lucky wheel and are kept in [AppPref.premiumUseTime]. */
object VipManager {
    /** Whether a VIP time is left for a premium server. */
    fun isVipAvailable(): Boolean = AppPref.premiumUseTime > 0
}
