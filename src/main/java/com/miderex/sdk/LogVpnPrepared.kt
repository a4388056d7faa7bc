/*
 * Acts as a () -> String supplier returning fixed log text once VpnService is prepared.
 */
package com.miderex.sdk

internal object LogVpnPrepared : () -> String {
    override fun invoke() = "VpnService has prepared"
}
