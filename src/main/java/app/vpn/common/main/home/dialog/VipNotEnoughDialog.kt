package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/**
 * No VIP time left: [onChoice] gets true for free time from the wheel, false for a normal server;
 * [onClose] runs when it closes.
 */
class VipNotEnoughDialog(activity: Activity, onChoice: (Boolean) -> Unit, onClose: () -> Unit) : BaseDialog(activity) {
    init {
        setup(
            R.string.dialog_vip_none_title, R.string.dialog_vip_none_message, R.string.dialog_get_free,
            R.string.dialog_normal_server, { onChoice(false) }
        ) {
            onChoice(true)
        }
        setOnCloseAction(onClose)
    }
}
