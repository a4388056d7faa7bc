/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object TogglingConnectingReturnMessage : () -> String {
    override fun invoke(): String {
        return "toggling... connecting return"
    }
}
