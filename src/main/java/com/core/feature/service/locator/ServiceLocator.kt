package com.core.feature.service.locator

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the app's shared services by type; VpnApplication registers them at start.
 */
object ServiceLocator {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(clazz: Class<T>, instance: T) {
        services[clazz] = instance
    }

    /** The instance registered for clazz (null when none was registered). */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(clazz: Class<T>): T = services[clazz] as T
}
