/*
 * Builds a text naming the id of the thread that invokes it.
 */
package com.miderex.sdk

internal object ServiceConnectedMessage : () -> String {
    override fun invoke() = "onServiceConnected thread=" +
            Thread.currentThread().id
}
