package app.vpn.common.main.home.dialog

import android.app.Activity
import android.widget.FrameLayout
import app.ad.AdNativeManager
import com.free.vpn.shoora.R
import com.lib.core.ads.sdk.manager.model.NativeAd

/** Shows the native [ad] on back, with an Exit button that runs [onExit]; the close action runs on any other close. */
class ExitAdDialog(activity: Activity, ad: NativeAd, onExit: () -> Unit) : BaseDialog(activity) {
    private var exited = false

    init {
        val adLayout = findViewById<FrameLayout>(R.id.dialogContent)
        ad.setOnClickListener { AdNativeManager.handleAdClicked(adLayout) }
        adLayout.addView(ad.createView(context))
        setup(R.string.dialog_exit_title, R.string.dialog_exit_message, R.string.dialog_exit) {
            exited = true
            onExit()
        }
    }

    override fun setOnCloseAction(action: () -> Unit) = super.setOnCloseAction { if (!exited) action() }
}
