/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object TogglingRunningReturnMessage : () -> String {
    override fun invoke(): String {
        return "toggling... running return"
    }
}
