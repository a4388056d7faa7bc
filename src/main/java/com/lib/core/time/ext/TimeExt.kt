package com.lib.core.time.ext

/** Length of the ad click window: one day. */
private const val CLICK_WINDOW_MS = 24 * 60 * 60 * 1000L

/**
 * True while the click window that started at this time (ms) is still running.
 */
fun Long.isOlderThan(): Boolean = System.currentTimeMillis() - this < CLICK_WINDOW_MS
