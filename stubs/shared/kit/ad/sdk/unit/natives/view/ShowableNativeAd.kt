/** Stand-in for the ad SDK's full-screen native ad: shows itself, then runs onDone. */
package shared.kit.ad.sdk.unit.natives.view

import android.app.Activity

interface ShowableNativeAd {
    fun show(activity: Activity, onDone: Runnable)
}
