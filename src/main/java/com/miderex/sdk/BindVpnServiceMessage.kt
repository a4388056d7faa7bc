/*
 * Builds a message text holding the given context's string form.
 */
package com.miderex.sdk

import android.content.Context

internal class BindVpnServiceMessage(
    private val context: Context
) : () -> String {
    override fun invoke() = "bindVpnService context=$context"
}
