/*
 * Returns the same fixed text as ServiceDisconnectedMessage when invoked.
 */
package com.miderex.sdk

internal object ServiceDisconnectedAgainMessage : () -> String {
    override fun invoke() = "onServiceDisconnected"
}
