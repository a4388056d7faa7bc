package com.miderex.sdk.connection.model

/** The last server list read from the backend: [time] it was read (ms). */
data class AllServers(val time: Long)
