package com.free.vpn.app.crash

/** Stand-in for the crash reporter handed to the network service: reports nothing. */
class CrashReport
