/** Stand-in for the ad SDK's full-screen ad screen: a blank view whose clicks go to the shown interstitial's click handler. */
package com.norderel.feature.ad.admob.adapter.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.lib.core.ads.mediation.core.interstitial.AdMediation

class FullAdActivity : Activity() {
    private var clicks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(View(this).apply {
            setOnClickListener { AdMediation.clickHandler?.invoke(++clicks) }
        })
    }
}
