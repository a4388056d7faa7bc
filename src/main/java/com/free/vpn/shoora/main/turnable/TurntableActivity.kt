/*
 * Shows the stored VIP count and, on each tap of the spin button, raises it by one in AppPref,
 * redraws the count and then shows the win toast.
 */
package com.free.vpn.shoora.main.turnable

import android.widget.Button
import android.widget.TextView
import app.util.AppPref
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R

/** The lucky wheel: each spin wins one VIP time (AppPref.premiumUseTime). */
class TurntableActivity : BaseActivity(R.layout.activity_turntable) {

    override fun initViews() {
        showVipTimes()
        findViewById<Button>(R.id.btnSpin).setOnClickListener {
            AppPref.premiumUseTime += 1
            // Reads AppPref again so the label shows the new count right after the increment.
            showVipTimes()
            toast(getString(R.string.turntable_won))
        }
    }

    private fun showVipTimes() {
        findViewById<TextView>(R.id.textVipTimes).text = getString(R.string.turntable_vip_times, AppPref.premiumUseTime)
    }
}
