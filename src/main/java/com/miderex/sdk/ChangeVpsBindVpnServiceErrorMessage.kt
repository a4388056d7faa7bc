package com.miderex.sdk

/**
 * Logged as an error when the process is unbound, before binding it again.
 */
internal object ChangeVpsBindVpnServiceErrorMessage : () -> String {
    override fun invoke(): String {
        return "change vps bind vpn service error"
    }
}
