/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object TogglingDisconnectingReturnMessage : () -> String {
    override fun invoke(): String {
        return "toggling... disconnecting return"
    }
}
