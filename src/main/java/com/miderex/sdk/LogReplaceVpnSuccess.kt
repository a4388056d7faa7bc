/*
 * Acts as a () -> String supplier returning fixed log text for a successful replacement.
 */
package com.miderex.sdk

internal object LogReplaceVpnSuccess : () -> String {
    override fun invoke() = "replace other vpn success"
}
