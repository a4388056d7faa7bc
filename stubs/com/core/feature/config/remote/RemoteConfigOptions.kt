package com.core.feature.config.remote

import android.content.Context

/** Stand-in for the remote config service's options: only the context is kept (nothing is fetched). */
class RemoteConfigOptions private constructor(val context: Context) {
    class Builder(private val context: Context) {
        fun setBaseUrl(url: String) = this

        fun setPath(path: String) = this

        fun setRefreshInterval(seconds: Long) = this

        fun build() = RemoteConfigOptions(context)
    }
}
