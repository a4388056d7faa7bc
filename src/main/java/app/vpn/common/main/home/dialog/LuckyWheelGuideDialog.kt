package app.vpn.common.main.home.dialog

import android.app.Activity
import android.view.Gravity
import app.util.AppPref
import com.free.vpn.shoora.R

/**
 * One-time guide to the lucky wheel, placed at the wheel button's screen [position]; [onGo] gets 1
 * on go.
 */
class LuckyWheelGuideDialog(activity: Activity, position: IntArray, onGo: (Int) -> Unit) : BaseDialog(activity) {
    init {
        AppPref.hasShowTurntableGuide = true
        setup(R.string.dialog_wheel_title, R.string.dialog_wheel_message, R.string.dialog_go) { onGo(1) }
        window?.run {
            attributes = attributes.apply {
                gravity = Gravity.TOP or Gravity.START
                x = position[0]
                y = position[1]
            }
        }
    }
}
