/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object GetQosErrorMessage : () -> String {
    override fun invoke(): String {
        return "get qos error"
    }
}
