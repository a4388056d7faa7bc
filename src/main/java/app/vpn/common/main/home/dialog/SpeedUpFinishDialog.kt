package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** Tells the speed-up is done; [onClose] runs when it closes. */
class SpeedUpFinishDialog(activity: Activity, onClose: () -> Unit) : BaseDialog(activity) {
    init {
        setup(R.string.dialog_boosted_title, R.string.dialog_boosted_message, R.string.dialog_ok) {}
        setOnCloseAction(onClose)
    }
}
