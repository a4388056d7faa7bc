package app.vpn.common.main.home.dialog

import android.app.Activity
import app.util.AppPref
import com.free.vpn.shoora.R

/** Confirms using one VIP time for a premium server; confirming takes it and runs [onConfirm]. */
class VipUseConfirmDialog(activity: Activity, onConfirm: () -> Unit) : BaseDialog(activity) {
    init {
        setup(
            context.getText(R.string.dialog_vip_use_title),
            context.getString(R.string.dialog_vip_use_message, AppPref.premiumUseTime),
            R.string.dialog_use,
            R.string.dialog_cancel
        ) {
            AppPref.premiumUseTime -= 1
            onConfirm()
        }
    }
}
