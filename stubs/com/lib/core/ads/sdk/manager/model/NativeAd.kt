/** Stand-in for the ad SDK's native ad: a plain view. */
package com.lib.core.ads.sdk.manager.model

import android.content.Context
import android.view.View

open class NativeAd {
    /** The ad's view, to put in a container. */
    open fun createView(context: Context): View = View(context)
}
