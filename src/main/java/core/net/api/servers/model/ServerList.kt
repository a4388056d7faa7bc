package core.net.api.servers.model

/** The backend's server list: free servers first, premium servers second. */
data class ServerList(val primaryServers: List<Server>?, val secondaryServers: List<Server>?)
