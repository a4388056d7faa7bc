package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** Offers to fix the connection: [onAnswer] gets true for fix, false for cancel. */
class FixConfirmDialog(activity: Activity, onAnswer: (Boolean) -> Unit) : BaseDialog(activity) {
    init {
        setup(
            R.string.dialog_fix_title, R.string.dialog_fix_message, R.string.dialog_fix, R.string.dialog_cancel,
            { onAnswer(false) }
        ) {
            onAnswer(true)
        }
    }
}
