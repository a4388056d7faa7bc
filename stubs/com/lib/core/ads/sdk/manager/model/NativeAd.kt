/** Stand-in for the ad SDK's native ad: a plain view that reports its clicks. */
package com.lib.core.ads.sdk.manager.model

import android.content.Context
import android.view.View

open class NativeAd {
    private var onClick: (() -> Unit)? = null

    /** Runs [listener] on each click of the ad. */
    fun setOnClickListener(listener: () -> Unit) {
        onClick = listener
    }

    /** The ad's view, to put in a container. */
    open fun createView(context: Context): View = View(context).apply {
        setOnClickListener { onClick?.invoke() }
    }
}
