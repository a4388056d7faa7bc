/*
 * Inflates its own layout into itself and holds no state. Each setter looks up its child view by
 * id on every call and fills in the server name, the flag, the premium badge or the progress bar.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.free.vpn.shoora.R

/**
 * The current server on the main screen: flag, name, premium mark and a connect progress bar.
 */
class ServerSelectView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_server_select, this, true)
    }

    fun setServer(name: String, flagRes: Int, premium: Boolean) {
        findViewById<TextView>(R.id.serverName).text = name
        findViewById<ImageView>(R.id.serverFlag).setImageResource(flagRes)
        setPremium(premium)
    }

    fun setPremium(premium: Boolean) {
        // GONE rather than INVISIBLE, so the hidden badge takes no layout space.
        findViewById<View>(R.id.serverPremium).visibility = if (premium) View.VISIBLE else View.GONE
    }

    /** [progress] from 0 to 1. */
    fun setProgress(progress: Float) {
        // Scales to a whole percent, truncating: 0.456 gives 45, which fits the ProgressBar
        // default max of 100.
        findViewById<ProgressBar>(R.id.serverProgress).progress = (progress * 100).toInt()
    }
}
