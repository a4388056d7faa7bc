/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object ReplaceOtherVpnErrorMessage : () -> String {
    override fun invoke(): String {
        return "replace other vpn error"
    }
}
