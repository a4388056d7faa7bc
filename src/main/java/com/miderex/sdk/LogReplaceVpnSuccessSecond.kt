/*
 * Acts as a () -> String supplier returning a second, distinct replacement-success log text.
 */
package com.miderex.sdk

internal object LogReplaceVpnSuccessSecond : () -> String {
    override fun invoke() = "replace other vpn success2"
}
