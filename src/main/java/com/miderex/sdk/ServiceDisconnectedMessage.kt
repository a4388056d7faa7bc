/*
 * Returns the same fixed text as ServiceDisconnectedAgainMessage when invoked.
 */
package com.miderex.sdk

internal object ServiceDisconnectedMessage : () -> String {
    override fun invoke() = "onServiceDisconnected"
}
