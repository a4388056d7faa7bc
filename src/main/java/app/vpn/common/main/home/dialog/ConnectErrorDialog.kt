package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** Connection error: [onAnswer] gets 0 for retry, 1 for cancel. */
class ConnectErrorDialog(
    activity: Activity, title: String, message: String, onAnswer: (Int) -> Unit
) : BaseDialog(activity) {
    init {
        setup(title, message, R.string.dialog_retry, R.string.dialog_cancel, { onAnswer(1) }) { onAnswer(0) }
    }
}
