/*
 * Acts as a () -> String supplier returning fixed log text when the start begins.
 */
package com.miderex.sdk

internal object LogStartVpnService : () -> String {
    override fun invoke() = "startVpnServiceFromAnyWhere start"
}
