/*
 * Returns the log message for an error removing all bypass hosts.
 */
package com.miderex.sdk

internal object RemoveBypassHostErrorLog : () -> Any {
    override fun invoke() = "remove all bypass host error"
}
