/*
 * Returns the log message for a VPN service binding error during a VPS change.
 */
package com.miderex.sdk

internal object BindVpnServiceErrorLog : () -> Any {
    override fun invoke() = "change vps bind vpn service error"
}
