package com.miderex.sdk.connection.model

/** A backend server of a city: its id, server config and rating. */
data class ServerVo(val serverId: Int, val config: String?, val rating: Int?)
