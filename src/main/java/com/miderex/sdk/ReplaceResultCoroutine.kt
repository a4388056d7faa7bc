package com.miderex.sdk

internal class ReplaceResultCoroutine(private val startVpnCoroutine: VpnRepository.StartVpnCoroutine) {

    /**
     * Suspends, so it is callable only from a coroutine. It returns b() unchanged, typed Any?.
     */
    suspend operator fun invoke(): Any? {
        val replaceResult = startVpnCoroutine.repository.replaceVpnAsync()
        return replaceResult.b()
    }
}
