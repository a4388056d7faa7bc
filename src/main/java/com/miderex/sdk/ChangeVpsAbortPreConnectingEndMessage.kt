/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object ChangeVpsAbortPreConnectingEndMessage : () -> String {
    override fun invoke(): String {
        return "change vps abort pre connecting end"
    }
}
