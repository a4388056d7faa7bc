package com.free.vpn.app.util

/** Stand-in for the app activation service: nothing is activated or reported. */
object AppActivationManager {
    fun init() {}

    fun startAppActivation() {}
}
