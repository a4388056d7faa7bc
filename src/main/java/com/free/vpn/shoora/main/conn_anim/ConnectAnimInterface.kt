package com.free.vpn.shoora.main.conn_anim

import android.content.Context
import android.view.View

/**
 * The connect state picture in the middle of the main screen.
 */
abstract class ConnectAnimInterface(context: Context) : View(context) {

    /** 0 unconnected, 1 connecting, 2 connected. */
    abstract fun setConnectState(state: Int)

    abstract fun startConnectingAnim()

    abstract fun stopConnectingAnim()

    abstract fun showConnected()

    abstract fun showUnconnected()

    /** Plays the failed animation, then runs [onEnd]. */
    abstract fun playFailedAnim(onEnd: () -> Unit)
}
