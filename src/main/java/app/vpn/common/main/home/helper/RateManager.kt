package app.vpn.common.main.home.helper

import android.content.Context
import app.util.AppPref
import com.free.vpn.shoora.main.utils.PackageUtils

/** When the rate dialog shows: not rated in this version, and not shown in the last day. */
object RateManager {
    private const val INTERVAL_MS = 24 * 60 * 60 * 1000L

    fun shouldShowRate(context: Context): Boolean =
        AppPref.hasRateDialogStarVersion < PackageUtils.getVersionCode(context, context.packageName) &&
            System.currentTimeMillis() - AppPref.lastShowRateDialogTime > INTERVAL_MS
}
