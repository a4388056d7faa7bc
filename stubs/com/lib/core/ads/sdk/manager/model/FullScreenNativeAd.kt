/** Stand-in for the ad SDK's full-screen native ad (the open ad): its plain view over the activity until closed. */
package com.lib.core.ads.sdk.manager.model

import android.app.Activity
import android.app.Dialog
import shared.kit.ad.sdk.unit.natives.view.ShowableNativeAd

class FullScreenNativeAd : NativeAd(), ShowableNativeAd {
    override fun show(activity: Activity, onDone: Runnable) {
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(createView(activity))
            setOnDismissListener { onDone.run() }
            show()
        }
    }
}
