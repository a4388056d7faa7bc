package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** The connection was closed; [onReconnect] runs on the reconnect button. */
class ConnectionClosedDialog(activity: Activity, onReconnect: () -> Unit) : BaseDialog(activity) {
    init {
        setup(
            R.string.dialog_closed_title, R.string.dialog_closed_message, R.string.dialog_reconnect, R.string.dialog_cancel,
            onYes = onReconnect
        )
    }
}
