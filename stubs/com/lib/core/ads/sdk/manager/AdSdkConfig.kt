/** Stand-in for the ad SDK's configuration; nothing is sent anywhere. */
package com.lib.core.ads.sdk.manager

import com.lib.core.ads.sdk.model.context.AdSdkContext

class AdSdkConfig private constructor() {
    class Builder {
        fun setSettings(settings: AdSdkContext) = this
        fun setTestMode(testMode: Boolean) = this
        fun setLogEnabled(enabled: Boolean) = this
        fun setServerUrl(url: String?) = this
        fun build() = AdSdkConfig()
    }
}
