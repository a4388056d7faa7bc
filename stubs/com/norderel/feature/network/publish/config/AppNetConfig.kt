package com.norderel.feature.network.publish.config

import com.free.vpn.app.common.CommonUtil
import com.free.vpn.app.crash.CrashReport

/** Stand-in for the network service's configuration: the builder keeps nothing. */
class AppNetConfig private constructor() {
    class Builder(app: String) {
        fun configCrashReporter(reporter: CrashReport) = this

        fun configParamProvider(provider: CommonUtil) = this

        fun debugBucketID(bucket: Int) = this

        fun build() = AppNetConfig()
    }
}
