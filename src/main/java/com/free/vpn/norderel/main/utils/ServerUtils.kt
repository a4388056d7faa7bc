/*
 * Turns the server lists from ServerRepository into ordered, grouped sections and converts servers
 * to and from a Parcelable form. getServerGroup drives the flow on the IO dispatcher. toEntries
 * maps each list to entries. createLimitServerGroups then splits them by country into limited and
 * fallback groups under ServerSettings rules, and mergeGroups sorts and joins the limited groups
 * of both lists. Last, takeServers draws a capped number of fallback servers into a leading
 * recommend group. Flag lookups share the countryFlags map and fall back to a default drawable.
 */
package com.free.vpn.norderel.main.utils

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.free.vpn.shoora.R
import com.free.vpn.shoora.VpnApplication
import core.app.base.util.helpers.ListUtils
import core.app.base.util.helpers.Logger
import core.app.base.config.server.rules.ServerSettings
import vpn.sdk.core.ServerRepository
import core.net.api.servers.model.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal object ServerUtils : Logger {

    override val TAG: String
        get() = "server-list"

    /**
     * Keys are lowercase codes; "gb" and "uk" both map to the same flag, and a missing or unknown
     * key falls back to flag_default in the lookups below.
     */
    val countryFlags = mapOf(
        "us" to R.drawable.flag_us,
        "ad" to R.drawable.flag_ad,
        "au" to R.drawable.flag_au,
        "at" to R.drawable.flag_at,
        "be" to R.drawable.flag_be,
        "br" to R.drawable.flag_br,
        "ca" to R.drawable.flag_ca,
        "dk" to R.drawable.flag_dk,
        "ee" to R.drawable.flag_ee,
        "fi" to R.drawable.flag_fi,
        "fr" to R.drawable.flag_fr,
        "de" to R.drawable.flag_de,
        "hu" to R.drawable.flag_hu,
        "is" to R.drawable.flag_is,
        "in" to R.drawable.flag_in,
        "ie" to R.drawable.flag_ie,
        "il" to R.drawable.flag_il,
        "it" to R.drawable.flag_it,
        "jp" to R.drawable.flag_jp,
        "nl" to R.drawable.flag_nl,
        "no" to R.drawable.flag_no,
        "pl" to R.drawable.flag_pl,
        "pt" to R.drawable.flag_pt,
        "ru" to R.drawable.flag_ru,
        "sg" to R.drawable.flag_sg,
        "za" to R.drawable.flag_za,
        "es" to R.drawable.flag_es,
        "se" to R.drawable.flag_se,
        "tr" to R.drawable.flag_tr,
        "gb" to R.drawable.flag_gb,
        "uk" to R.drawable.flag_gb,
        "ua" to R.drawable.flag_ua
    )

    /**
     * Copies the eight Server fields into a new ParcelableServer; a null input gives null, so an
     * optional server can be passed straight through.
     */
    fun toParcelable(data: Server?): ParcelableServer? = data?.let {
        ParcelableServer().apply {
            score = it.score
            name = it.name
            countryCode = it.countryCode
            country = it.country
            premium = it.premium
            ping = it.ping
            group = it.group
            pingText = it.pingText
        }
    }

    /**
     * Inverse of toParcelable: builds a Server from the same eight fields in constructor order;
     * null in gives null out.
     */
    fun toServer(data: ParcelableServer?): Server? = data?.let {
        Server(
            it.score,
            it.name,
            it.countryCode,
            it.country,
            it.premium,
            it.ping,
            it.group,
            it.pingText
        )
    }

    /**
     * Looks up by Server.country lowercased with Locale.ROOT, so the result does not depend on the
     * device locale; a null country becomes the empty key, which has no entry and yields
     * flag_default.
     */
    @DrawableRes
    fun getFlagResource(server: Server): Int = countryFlags[server.country?.lowercase(Locale.ROOT) ?: ""]
        ?: R.drawable.flag_default

    /** The flag of the SDK's server (the current server of the main screen), by its ISO code. */
    @DrawableRes
    fun getFlag(server: com.miderex.sdk.exposed.model.Server): Int =
        countryFlags[server.abbreviation?.lowercase(Locale.ROOT) ?: ""] ?: R.drawable.flag_default

    /**
     * A null result from ServerRepository ends the call with an empty list; the secondary list is
     * cut with each rule's premium limits, the primary list with the normal ones.
     */
    suspend fun getServerGroup(): List<ServerGroup> = withContext(Dispatchers.IO) {
        writeMessage("start get servers")
        val data = ServerRepository.getServers() ?: return@withContext emptyList()
        val primaryEntries = data.primaryServers.orEmpty().toEntries()
        val secondaryEntries = data.secondaryServers.orEmpty().toEntries()
        val (primaryItems, primaryFallbackItems) = primaryEntries.createLimitServerGroups(false)
        val (secondaryItems, secondaryFallbackItems) = secondaryEntries.createLimitServerGroups(true)

        val recommendGroups = ArrayList<ServerGroup>()
        recommendGroups.addAll(mergeGroups(primaryItems, secondaryItems))

        // For example, with a count of 3 and fallback groups holding 2 and 2 servers, both servers
        // of the first group and one of the second are taken.
        val primaryExtraItems = takeServers(primaryFallbackItems, ServerSettings.primaryExtraGroups)
        val secondaryExtraItems = takeServers(secondaryFallbackItems, ServerSettings.secondaryExtraGroups)

        val extraServers = ArrayList<ServerEntry>()

        // premiumFirst decides whether the secondary servers come before the primary ones in the
        // recommend group.
        if (ServerSettings.premiumFirst) {
            extraServers.addAll(secondaryExtraItems)
            extraServers.addAll(primaryExtraItems)
        } else {
            extraServers.addAll(primaryExtraItems)
            extraServers.addAll(secondaryExtraItems)
        }

        // The picked servers are shown as a "recommend" group at the top
        if (extraServers.isNotEmpty()) {
            val name = VpnApplication.getInstance().getString(R.string.recommend)
            // Inserted at index 0 with level 0 and the fixed id "recommend", so it sits above the
            // merged country groups.
            recommendGroups.add(0, ServerGroup(name, "recommend", 0, extraServers))
        }

        return@withContext recommendGroups
    }

    /**
     * Flattens the groups in order into at most count servers; if they hold fewer, all are
     * returned.
     */
    private fun takeServers(groups: List<ServerGroup>, count: Int): List<ServerEntry> {
        if (count <= 0) {
            return emptyList()
        }

        val result = ArrayList<ServerEntry>()

        loop@ for (group in groups) {
            for (server in group.servers) {
                result.add(server)
                if (result.size >= count) {
                    break@loop
                }
            }
        }

        return result
    }

    /**
     * Secondary groups are added first; the sort is stable, so on equal keys that order decides.
     */
    private fun mergeGroups(primary: List<ServerGroup>, secondary: List<ServerGroup>): List<ServerGroup> {
        val all = ArrayList<ServerGroup>()
        all.addAll(secondary)
        all.addAll(primary)

        val premiumFirst = ServerSettings.premiumFirst
        if (all.size > 1) {
            // Higher level first; on equal level the preferred kind (premium or not) comes first
            all.sortWith(Comparator { o1, o2 ->
                val o2Preferred = if (o2.servers[0].premium) premiumFirst else !premiumFirst
                val o1Preferred = if (o1.servers[0].premium) premiumFirst else !premiumFirst
                compareValues((if (o2Preferred) 1 else 0) + 10 * o2.groupLevel, (if (o1Preferred) 1 else 0) + 10 * o1.groupLevel)
            })
        }

        // Neighbouring groups with the same id are joined into one
        val groups = ArrayList<ServerGroup>()
        var index = 0
        // Only one neighbour is joined per step, so three adjacent groups with the same id become
        // one joined group followed by the third alone; the joined group keeps the name, id and
        // level of the first.
        while (index < all.size) {
            val cur = all[index]
            val servers = ArrayList<ServerEntry>()
            servers.addAll(cur.servers)
            val next = if ((index + 1) < all.size) all[index + 1] else null
            if (next?.groupId == cur.groupId) {
                servers.addAll(next.servers)
                index++
            }
            groups.add(cur.copy(servers = servers))
            index++
        }
        return groups
    }

    /**
     * Buckets entries by their countryCode field in first-seen order and asks ServerSettings for
     * each bucket's rule. A zero or negative limit drops the bucket from both results. The
     * fallback group is also sliced from index 0, so it starts with the same servers as the
     * limited group.
     */
    suspend fun List<ServerEntry>.createLimitServerGroups(premium: Boolean): Pair<List<ServerGroup>, List<ServerGroup>> {
        val groups = LinkedHashMap<String, MutableList<ServerEntry>>()
        forEach {
            val key = it.countryCode
            val list = groups[key] ?: ArrayList<ServerEntry>().also { newList ->
                groups[key] = newList
            }
            list.add(it)
        }

        val primaryGroups = ArrayList<ServerGroup>()
        val fallbackGroups = ArrayList<ServerGroup>()

        groups.entries.forEach { entry ->
            val id = entry.key
            val values = entry.value
            if (id.isEmpty()) {
                return@forEach
            }
            if (values.isEmpty()) {
                return@forEach
            }

            val rule = ServerSettings.getRule(id)
            val limit = if (premium) rule.premiumLimit else rule.limit

            if (limit <= 0) {
                return@forEach
            }

            val primary = ListUtils.slice(values, 0, limit)
            // The title comes from the first kept entry's country field, and the level from the
            // rule, not from the entries' own levels.
            primaryGroups.add(ServerGroup(primary[0].country, id, rule.level, primary))

            val fallbackLimit = if (premium) rule.premiumFallbackLimit else rule.fallbackLimit

            if (fallbackLimit <= 0) {
                return@forEach
            }

            val fallback = ListUtils.slice(values, 0, fallbackLimit)
            fallbackGroups.add(ServerGroup(primary[0].country, id, rule.level, fallback))
        }

        // Descending by level; the sort is stable, so equal levels keep the first-seen order of
        // their countries.
        if (primaryGroups.size > 1) {
            primaryGroups.sortWith(Comparator { o1, o2 ->
                compareValues(o2.groupLevel, o1.groupLevel)
            })
        }
        if (fallbackGroups.size > 1) {
            fallbackGroups.sortWith(Comparator { o1, o2 ->
                compareValues(o2.groupLevel, o1.groupLevel)
            })
        }

        return primaryGroups to fallbackGroups
    }

    private fun List<Server>.toEntries(): List<ServerEntry> {
        val srvList = ArrayList<ServerEntry>(size)
        forEach {
            // A missing or non-numeric pingText counts as 50, so such servers still take part in
            // the ordering.
            val ping = try {
                it.pingText?.toInt() ?: 50
            } catch (e: Throwable) {
                50
            }
            // Following the constructor's parameter order, the entry's countryCode is filled from
            // the lowercased Server.country and its country from Server.countryCode.
            srvList.add(ServerEntry(it.name ?: "", it.country?.lowercase(Locale.ROOT) ?: "", it.countryCode ?: "", ping, it.premium == true, it))
        }

        // Drops entries with an empty countryCode and orders the rest by ping from highest to
        // lowest.
        val sortedList = srvList.filter { it.countryCode.isNotEmpty() }.sortedWith(Comparator { o1, o2 ->
            compareValues(o2.ping, o1.ping)
        })

        // Level by position in the sorted list: first 51% -> 0, up to 71% -> 1, up to 91% -> 2, rest -> 3
        val size = sortedList.size.toDouble()
        // With 10 entries the bounds are 5.1, 7.1 and 9.1, so positions 1 to 5 get level 0, 6 and
        // 7 get level 1, 8 and 9 get level 2, and 10 gets level 3.
        sortedList.forEachIndexed { index, serverEntry ->
            val position = (index + 1).toDouble()
            serverEntry.level = when {
                position <= size * 0.51 -> 0
                position <= size * 0.71 -> 1
                position <= size * 0.91 -> 2
                else -> 3
            }
        }
        return sortedList
    }

    /**
     * The no-argument constructor lets toParcelable fill the fields through setters.
     */
    internal class ParcelableServer() : Parcelable {
        var score: Int = 0
        var name: String? = null
        var countryCode: String? = null
        var country: String? = null
        var premium: Boolean = false
        var ping: Int = 0
        var group: String? = null
        var pingText: String? = null

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other shifts every later field.
         */
        constructor(parcel: Parcel) : this() {
            score = parcel.readInt()
            name = parcel.readString()
            countryCode = parcel.readString()
            country = parcel.readString()
            premium = parcel.readByte() != 0.toByte()
            ping = parcel.readInt()
            group = parcel.readString()
            pingText = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(score)
            parcel.writeString(name)
            parcel.writeString(countryCode)
            parcel.writeString(country)
            // The reader treats any non-zero byte as true.
            parcel.writeByte(if (premium) 1 else 0)
            parcel.writeInt(ping)
            parcel.writeString(group)
            parcel.writeString(pingText)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android finds this companion by the name CREATOR to rebuild instances from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<ParcelableServer> {
            override fun createFromParcel(parcel: Parcel): ParcelableServer {
                return ParcelableServer(parcel)
            }

            override fun newArray(size: Int): Array<ParcelableServer?> {
                return arrayOfNulls(size)
            }
        }

    }

    class ServerEntry(val name: String, val countryCode: String, val country: String, val ping: Int, val premium: Boolean, val data: Server) {
        /**
         * Recomputed on each access from the wrapped Server's country, not from this entry's own
         * fields.
         */
        val flagResource: Int
            get() = getFlagResource(data)
        /**
         * Set by toEntries from the entry's ping rank; stays 0 otherwise.
         */
        var level: Int = 0
    }

    /**
     * groupId decides which neighbours mergeGroups joins, and copy there swaps in the joined
     * server list.
     */
    data class ServerGroup(val group: String, val groupId: String, val groupLevel: Int, val servers: List<ServerEntry>)

}
