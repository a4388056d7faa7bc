/*
 * Acts as a () -> String supplier returning fixed log text for failed server fetches.
 */
package com.miderex.sdk

internal object LogFetchServersFail : () -> String {
    override fun invoke() = "fetch vpn servers fail"
}
