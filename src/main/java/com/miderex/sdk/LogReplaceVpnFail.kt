/*
 * Acts as a () -> String supplier returning fixed log text for a failed replacement.
 */
package com.miderex.sdk

internal object LogReplaceVpnFail : () -> String {
    override fun invoke() = "replace other vpn fail"
}
