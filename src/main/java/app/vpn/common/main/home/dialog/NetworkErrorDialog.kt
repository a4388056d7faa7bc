/*
 * A one-button no-network dialog; when onClose is null, no close action is registered and closing
 * it runs nothing.
 */
package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** No network; [onClose] runs when it closes. */
class NetworkErrorDialog(activity: Activity, onClose: (() -> Unit)? = null) : BaseDialog(activity) {
    init {
        setup(R.string.dialog_no_network_title, R.string.dialog_no_network_message, R.string.dialog_ok) {}
        onClose?.let { setOnCloseAction(it) }
    }
}
