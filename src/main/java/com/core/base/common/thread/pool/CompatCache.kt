package com.core.base.common.thread.pool

import java.util.concurrent.Executors

/**
 * Runs background work on a small shared thread pool.
 */
object CompatCache {
    private val pool = Executors.newFixedThreadPool(3) { r -> Thread(r, "compat-cache").apply { isDaemon = true } }

    /** Runs task on the pool; priority (1 first, higher later) is only a hint and does not reorder tasks. */
    fun execute(priority: Int, task: Runnable) {
        pool.execute(task)
    }
}
