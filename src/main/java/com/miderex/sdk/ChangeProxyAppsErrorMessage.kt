/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object ChangeProxyAppsErrorMessage : () -> String {
    override fun invoke(): String {
        return "change proxy apps error"
    }
}
