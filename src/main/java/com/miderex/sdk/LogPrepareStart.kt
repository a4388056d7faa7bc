/*
 * Acts as a () -> String supplier returning fixed log text when prepare-result receiving starts.
 */
package com.miderex.sdk

internal object LogPrepareStart : () -> String {
    override fun invoke() = "VpnService.prepare(context) start receiving result"
}
