package com.free.vpn.app.data.stat

/** Stand-in for the start-up timing tracer: records nothing. */
object StartupTracer {
    fun start() {}

    fun mark(stage: String) {}
}
