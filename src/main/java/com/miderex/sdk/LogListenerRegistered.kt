/*
 * Acts as a () -> String supplier returning fixed log text for status-listener registration.
 */
package com.miderex.sdk

internal object LogListenerRegistered : () -> String {
    override fun invoke() = "startVpnServiceFromAnyWhere vpn status listener registered"
}
