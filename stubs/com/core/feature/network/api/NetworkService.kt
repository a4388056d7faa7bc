package com.core.feature.network.api

import com.norderel.feature.network.publish.config.AppNetConfig

/** Stand-in for the network service: nothing connects anywhere. */
class NetworkService {
    fun init(config: AppNetConfig) {}
}
