package com.miderex.sdk

import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.exposed.model.Server

import vpn.core.server.listener.ServerSelectionListener

/**
 * Encapsulates the logic of notifying all [ServerSelectionListener]s
 * when a new server is selected.
 *
 * The server object is created using data provided by the given CityWithOneServerVo provider function.
 *
 * The notifier iterates over all registered listeners and invokes their onServerSelected
 * callback with the newly created Server.
 */
internal class ServerSelectionNotifier(
    private val startVpnCoroutine: VpnRepository.StartVpnCoroutine,
    private val cityProvider: () -> CityWithOneServerVo,
) {

    /**
     * The provider is called once per listener, so each listener gets its own Server instance.
     * With no listeners, the provider is never called.
     */
    operator fun invoke() {
        val listeners = this.startVpnCoroutine.repository.serverSelectionListeners
        listeners.forEach { listener ->
            val city = cityProvider()
            // id, config and rating come from the city's first server, if any
            val server = Server(
                city.cityId,
                city.cityName,
                city.nation,
                city.abbreviation,
                city.isPremium,
                city.serversList?.firstOrNull()?.serverId ?: -1,
                city.serversList?.firstOrNull()?.config,
                city.serversList?.firstOrNull()?.rating,
            )
            // An empty or null serversList gives serverId -1, with config and rating null.
            listener.onServerSelected(server)
        }
    }
}
