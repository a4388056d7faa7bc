package com.miderex.sdk

import kotlinx.coroutines.channels.Channel

/** Carries the user's answer to the VPN consent request (true: granted). */
class PrepareChannel {
    @Volatile
    var channel: Channel<Boolean> = Channel(Channel.CONFLATED)
        private set

    /** Makes sure the channel is open for an answer. */
    fun ensureOpen() {
        if (channel.isClosedForSend) channel = Channel(Channel.CONFLATED)
    }

    /** Suspends until the answer arrives. */
    suspend fun awaitAnswer(): Boolean {
        SdkLog.debug(LogPrepareStart)
        return channel.receive()
    }
}
