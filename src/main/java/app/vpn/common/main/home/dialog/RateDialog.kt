package app.vpn.common.main.home.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.util.AppPref
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.utils.PackageUtils

/**
 * Asks for a rating; rating opens the store page and is not asked again in this version. [onClose]
 * runs when it closes.
 */
class RateDialog(activity: Activity, onClose: () -> Unit) : BaseDialog(activity) {
    init {
        AppPref.lastShowRateDialogTime = System.currentTimeMillis()
        setup(R.string.dialog_rate_title, R.string.dialog_rate_message, R.string.dialog_rate, R.string.dialog_later) {
            AppPref.hasRateDialogStarVersion =
                PackageUtils.getVersionCode(activity, activity.packageName).toInt()
            runCatching {
                val page = Uri.parse("market://details?id=${activity.packageName}")
                activity.startActivity(Intent(Intent.ACTION_VIEW, page))
            }
        }
        setOnCloseAction(onClose)
    }
}
