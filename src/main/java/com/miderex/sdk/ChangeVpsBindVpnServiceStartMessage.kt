/*
 * Returns a fixed message text each time it is invoked.
 */
package com.miderex.sdk

internal object ChangeVpsBindVpnServiceStartMessage : () -> String {
    override fun invoke(): String {
        return "change vps bind vpn service start"
    }
}
