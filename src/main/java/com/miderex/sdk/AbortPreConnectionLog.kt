/*
 * Returns the log message for aborting a VPS change during pre-connection.
 */
package com.miderex.sdk

internal object AbortPreConnectionLog : () -> Any {
    override fun invoke() = "change vps abort pre connection"
}
