/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object ChangeVpsAbortPreConnectingMessage : () -> String {
    override fun invoke(): String {
        return "change vps abort pre connecting"
    }
}
