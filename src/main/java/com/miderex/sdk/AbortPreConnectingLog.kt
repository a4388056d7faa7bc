/*
 * Returns the log message for aborting a VPS change while pre-connecting.
 */
package com.miderex.sdk

internal object AbortPreConnectingLog : () -> Any {
    override fun invoke() = "change vps abort pre connecting"
}
