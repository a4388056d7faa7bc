package com.miderex.sdk.exposed.model

/**
 * A server the app shows and connects to: [nation] is the country's display name, [abbreviation]
 * its ISO code, [serverId] the backend server id.
 */
data class Server(
    val cityId: Int,
    val cityName: String?,
    val nation: String?,
    val abbreviation: String?,
    val isPremium: Boolean,
    val serverId: Int,
    val config: String?,
    val rating: Int?
)
