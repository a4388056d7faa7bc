package com.core.feature.config.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * Stand-in for the remote config service: the values a real fetch would store, one preferences
 * file per group and name. Nothing is fetched here, so readers get their defaults.
 */
object PreferencesProvider {
    private lateinit var context: Context

    fun init(options: RemoteConfigOptions) {
        context = options.context
    }

    fun getPreferences(group: String, name: String): SharedPreferences =
        context.getSharedPreferences("remote_${group}_$name", Context.MODE_PRIVATE)
}
