/*
 * Builds a text of two notification settings read from SdkPreferences, creating the shared
 * instance first if there is none.
 */
package com.miderex.sdk

import core.vpn.common.prefs.SdkPreferences

internal object NotificationStateMessage : () -> String {
    override fun invoke(): String {
        // The second null check inside the class lock stops two racing callers from both creating
        // an instance.
        if (SdkPreferences.instance == null) {
            synchronized(SdkPreferences::class.java) {
                if (SdkPreferences.instance == null) {
                    SdkPreferences.instance = SdkPreferences()
                }
            }
        }
        val enableNotification = SdkPreferences.instance!!.preferences().getInt("enableNotification", 0)
        val daemonNotification = SdkPreferences.instance!!.preferences().getBoolean("daemonNotification", true)
        // The enable flag prints true for any stored value but 1, so a missing key, read as 0,
        // prints true.
        return "enable notification=" +
                "${enableNotification != 1} " +
                "daemon notification=$daemonNotification"
    }
}
