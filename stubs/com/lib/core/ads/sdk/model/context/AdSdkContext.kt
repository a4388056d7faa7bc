/** Stand-in for the ad SDK's context holder. */
package com.lib.core.ads.sdk.model.context

import android.content.Context

class AdSdkContext(context: Context)
