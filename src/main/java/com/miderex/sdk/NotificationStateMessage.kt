package com.miderex.sdk

import core.vpn.common.prefs.SdkPreferences

internal object NotificationStateMessage : () -> String {
    override fun invoke(): String {
        if (SdkPreferences.instance == null) {
            // Double-checked locking: the shared SdkPreferences is created under the class lock,
            // so concurrent callers get one instance.
            synchronized(SdkPreferences::class.java) {
                if (SdkPreferences.instance == null) {
                    SdkPreferences.instance = SdkPreferences()
                }
            }
        }
        val enableNotification = SdkPreferences.instance!!.preferences().getInt("enableNotification", 0)
        if (SdkPreferences.instance == null) {
            synchronized(SdkPreferences::class.java) {
                if (SdkPreferences.instance == null) {
                    SdkPreferences.instance = SdkPreferences()
                }
            }
        }
        val daemonNotification = SdkPreferences.instance!!.preferences().getBoolean("daemonNotification", true)
        // True for every stored value except 1, e.g. 0 → true, 1 → false, 2 → true; a missing key
        // reads as 0.
        return "enable notification=" +
                "${enableNotification == 0 || enableNotification != 1} " +
                "daemon notification=$daemonNotification"
    }
}
