package app.vpn.common.main.home.dialog

import android.app.Activity
import com.free.vpn.shoora.R

/** Speed-up offer: [onAnswer] gets true for boost, false for no thanks or back. */
class ConnectBoostDialog(activity: Activity, onAnswer: (Boolean) -> Unit) : BaseDialog(activity) {
    init {
        setup(
            R.string.dialog_boost_title, R.string.dialog_boost_message, R.string.dialog_boost, R.string.dialog_no_thanks,
            { onAnswer(false) }
        ) {
            onAnswer(true)
        }
        setOnCancelListener { onAnswer(false) }
    }
}
