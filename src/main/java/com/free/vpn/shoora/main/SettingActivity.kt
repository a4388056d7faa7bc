/*
 * Each switch starts from its stored AppPref value and writes the new value back when flipped.
 * Only the notification switch also applies the change through VpnCore.
 */
package com.free.vpn.shoora.main

import android.widget.Switch
import app.util.AppPref
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R
import com.vpnsdk.lib.core.VpnCore

/** Settings: the VPN notification and the network alert switches. */
class SettingActivity : BaseActivity(R.layout.activity_setting) {

    override fun initViews() {
        findViewById<Switch>(R.id.switchNotification).apply {
            // isChecked is set before the listener is attached, so restoring the stored value
            // triggers nothing.
            isChecked = AppPref.notificationSwitch
            setOnCheckedChangeListener { _, on ->
                AppPref.notificationSwitch = on
                VpnCore.changeVpnNotification(on)
            }
        }
        findViewById<Switch>(R.id.switchNetworkAlert).apply {
            isChecked = AppPref.networkAlertSwitch
            setOnCheckedChangeListener { _, on -> AppPref.networkAlertSwitch = on }
        }
    }
}
