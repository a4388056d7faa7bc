package com.core.base.common

import android.content.Context
import com.free.vpn.shoora.VpnApplication

/** The app-wide environment the common parts read. */
object CommonEnv {
    fun getContext(): Context = VpnApplication.getInstance()
}
