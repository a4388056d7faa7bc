package com.miderex.sdk.connection.model

/** A city with the server picked in it ([serversList] holds that one server). */
data class CityWithOneServerVo(
    val cityId: Int,
    val cityName: String?,
    val nation: String?,
    val abbreviation: String?,
    val isPremium: Boolean,
    val serversList: List<ServerVo>?
)
