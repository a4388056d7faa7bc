/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object TogglingCannotBindServiceReturnMessage : () -> String {
    override fun invoke(): String {
        return "toggling... can not bind service return"
    }
}
