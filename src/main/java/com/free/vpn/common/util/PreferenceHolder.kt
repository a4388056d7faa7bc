package com.free.vpn.common.util

import android.content.Context
import android.content.SharedPreferences
import app.pref.PrefStore
import com.free.vpn.shoora.VpnApplication

/**
 * Settings kept in the private preferences file named by nameParts joined with "_"
 * (e.g. "ad_buss"), opened on first use.
 */
open class PreferenceHolder(vararg nameParts: String) : PrefStore {
    private val name = nameParts.joinToString("_")

    override fun getPrefs(): SharedPreferences =
        VpnApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE)
}
