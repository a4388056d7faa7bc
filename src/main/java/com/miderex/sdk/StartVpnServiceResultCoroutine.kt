/*
 * Starts the repository's startVpnServiceAsync, then suspends in await and returns its Boolean
 * result to the calling coroutine.
 */
package com.miderex.sdk

internal class StartVpnServiceResultCoroutine(private val startVpnCoroutine: VpnRepository.StartVpnCoroutine) {

    suspend operator fun invoke(): Boolean {
        val vpnStartResult = startVpnCoroutine.repository.startVpnServiceAsync()
        return vpnStartResult.await()
    }
}
