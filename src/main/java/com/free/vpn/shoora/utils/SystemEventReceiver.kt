/*
 * A single shared receiver logs each screen on and off broadcast it gets between attach and
 * detach. Both methods are synchronized and keyed on the stored context, so repeated attach calls
 * register only once and detach does nothing when not attached.
 */
package com.free.vpn.shoora.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

/**
 * Screen on/off events while the VPN service runs: registered on attach, unregistered on detach.
 */
class SystemEventReceiver private constructor() : BroadcastReceiver() {
    private var context: Context? = null

    @Synchronized
    fun attach(context: Context) {
        // A second attach returns here until detach runs, so the receiver is never registered
        // twice.
        if (this.context != null) return
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        context.registerReceiver(this, filter)
        this.context = context
    }

    @Synchronized
    fun detach() {
        // Unregisters on the same context that registered it.
        context?.unregisterReceiver(this)
        context = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("SystemEventReceiver", "${intent.action}")
    }

    companion object {
        private val instance = SystemEventReceiver()

        @JvmStatic
        fun getInstance(): SystemEventReceiver = instance
    }
}
