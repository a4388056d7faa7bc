/*
 * Builds log text that embeds the Boolean prepare result captured at construction.
 */
package com.miderex.sdk

internal class LogPrepareResult(private val result: Boolean) : () -> String {
    override fun invoke() = "VpnService.prepare(context) result=$result"
}
