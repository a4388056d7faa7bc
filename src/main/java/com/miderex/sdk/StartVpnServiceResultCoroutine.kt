package com.miderex.sdk

internal class StartVpnServiceResultCoroutine(private val startVpnCoroutine: VpnRepository.StartVpnCoroutine) {

    /**
     * Suspends, so it is callable only from a coroutine. It returns b() unchanged, typed Any?.
     */
    suspend operator fun invoke(): Any? {
        val vpnStartResult = startVpnCoroutine.repository.startVpnServiceAsync()
        return vpnStartResult.b()
    }
}
