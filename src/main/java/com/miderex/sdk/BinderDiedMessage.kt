package com.miderex.sdk

/**
 * Returns a fixed message text each time it is invoked.
 */
internal object BinderDiedMessage : () -> String {
    override fun invoke(): String {
        return "binderDied"
    }
}
