/** Stand-in for the ad SDK's settings. */
package com.lib.core.ads.base.config.settings

object AdSettings {
    var adConfigVersion = 0
}
