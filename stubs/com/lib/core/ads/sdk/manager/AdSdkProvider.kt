/** Stand-in for the ad SDK's entry point: initialising it contacts no ad server. */
package com.lib.core.ads.sdk.manager

class AdSdkProvider {
    fun initialize(config: AdSdkConfig) {}
}
