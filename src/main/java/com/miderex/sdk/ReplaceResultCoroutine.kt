/*
 * Starts the repository's replaceVpnAsync, then suspends until its awaited Boolean result is
 * available and returns it.
 */
package com.miderex.sdk

internal class ReplaceResultCoroutine(private val startVpnCoroutine: VpnRepository.StartVpnCoroutine) {

    suspend operator fun invoke(): Boolean {
        val replaceResult = startVpnCoroutine.repository.replaceVpnAsync()
        return replaceResult.await()
    }
}
