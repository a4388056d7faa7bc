package app.dns

import tunnel.core.engine.dns.HostRouter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The bypass addresses waiting for the ACL, as the host router last committed them; ProtectWorker
 * hands them over in its replies and marks each one sent.
 */
object DnsStore {
    /** A host's address; [type] 1 is to be added, 3 to be removed. */
    class Entry(val host: String, val ip: String, val type: Int)

    @Volatile
    var entries: List<Entry> = emptyList()

    val bypassHostsDirty = AtomicBoolean(false)
    val bypassIpsDirty = AtomicBoolean(false)

    /** 0 removes addresses one by one; another value clears the ACL at once. */
    @Volatile
    var clearMode = 0

    fun hostEntries(): List<Entry> = entries.filter { it.type == 1 }

    fun ipEntries(): List<Entry> = entries.filter { it.type == 3 }

    /** Replies carry the addresses to add while there are any, else those to remove. */
    fun useHostList(): Boolean = hostEntries().isNotEmpty()

    /** The ACL took [entry]: its route becomes [type] (2 added, 0 removed) and it leaves the pending list. */
    fun updateEntry(entry: Entry, type: Int) {
        HostRouter.setType(entry.host, entry.ip, type)
        entries = entries - entry
    }
}
