package core.net.api.servers.model

/**
 * A server of the server list: [country] is the ISO code, [countryCode] the country's display name,
 * [name] the city, [group] the backend server id and [pingText] the ping as text.
 */
data class Server(
    val score: Int,
    val name: String?,
    val countryCode: String?,
    val country: String?,
    val premium: Boolean,
    val ping: Int,
    val group: String?,
    val pingText: String?
)
