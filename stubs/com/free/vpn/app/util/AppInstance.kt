package com.free.vpn.app.util

/** Stand-in for the crash-reporting SDK's start-up (the "bugly" stage): nothing is set up. */
object AppInstance {
    fun init() {}
}
