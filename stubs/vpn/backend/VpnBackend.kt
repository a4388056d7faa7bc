package vpn.backend

import com.google.gson.Gson

/**
 * Stand-in for the VPN backend (server list and server configs): serves the data file
 * /vpn/backend/servers.json from the class path; every server address is 127.0.0.1.
 */
object VpnBackend {
    /** The backend's servers; throws when the list cannot be read. */
    fun servers(): List<BackendServer> =
        VpnBackend::class.java.getResourceAsStream("/vpn/backend/servers.json")!!.reader().use {
            Gson().fromJson(it, Array<BackendServer>::class.java).toList()
        }
}

/** A backend server: [country] is the ISO code, [countryName] the display name. */
data class BackendServer(
    val id: Int,
    val cityId: Int,
    val city: String?,
    val country: String?,
    val countryName: String?,
    val premium: Boolean,
    val host: String?,
    val port: Int,
    val ping: Int,
    val score: Int,
    val rating: Int?,
    val config: String?
)
