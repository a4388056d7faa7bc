package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** Shown after connecting; [onClose] runs when it closes. */
class ConnectAdDialog(activity: Activity, onClose: () -> Unit) : BaseDialog(activity) {
    init {
        setup(R.string.dialog_connected_title, R.string.dialog_connected_message, R.string.dialog_ok) {}
        setOnCloseAction(onClose)
    }
}
