package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** Asks before disconnecting: [onAnswer] gets true for yes, false for no. */
class StopConfirmDialog(activity: Activity, onAnswer: (Boolean) -> Unit) : BaseDialog(activity) {
    init {
        setup(
            R.string.dialog_stop_title, R.string.dialog_stop_message, R.string.dialog_yes, R.string.dialog_no,
            { onAnswer(false) }
        ) {
            onAnswer(true)
        }
    }
}
