/*
 * Runs a filesystem local socket server on the IO dispatcher. For each client it reads one byte,
 * takes the first file descriptor sent as ancillary data, asks the VpnService to protect it, and
 * closes the worker's copy. The reply is one status byte, sometimes followed by up to ten raw
 * addresses from DnsStore, whose entries are then marked with updateEntry. The accept loop
 * continues while both the running flag and this scope's job are active. When it ends, the server,
 * the last client and the bound socket are closed.
 */
package app.vpn.protect

import android.annotation.SuppressLint
import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import app.common.socket.debug
import app.data.files.SocketFiles
import app.dns.DnsStore
import com.miderex.core.BaseVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.io.FileDescriptor
import java.lang.reflect.Method
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

/**
 * The class is its own CoroutineScope, so isActive inside serve checks this SupervisorJob rather
 * than the caller's job.
 */
class ProtectWorker(private val context: Context, private val vpnService: VpnService) : CoroutineScope {
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
    private val running = AtomicBoolean(true)
    var job: Job? = null
    /**
     * The method is looked up once, at construction, so that each received FileDescriptor can be
     * turned into the Int that VpnService.protect takes. A missing method makes construction
     * throw.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private val getIntMethod: Method = FileDescriptor::class.java.getDeclaredMethod("getInt\$")

    // Debug messages are only built here; they are not emitted.
    @Suppress("UNUSED_PARAMETER")
    private fun log(message: () -> String) {
    }

    suspend fun serve() {
        val address = SocketFiles.socketFile(context)
        // Removing a stale socket file left at this path lets bind succeed.
        address.delete()
        val localSocket = LocalSocket()
        localSocket.bind(LocalSocketAddress(address.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
        var server = try {
            // The server wraps the already bound descriptor. If that fails, the bound socket is
            // closed and serve returns without accepting anyone.
            LocalServerSocket(localSocket.fileDescriptor)
        } catch (ignored: Exception) {
            localSocket.close()
            return
        }
        // This is declared outside the loop so that the outer finally can close the last client.
        var socket: LocalSocket? = null
        try {
            while (running.get() && isActive) {
                try {
                    socket = server.accept()
                } catch (e: Exception) {
                    log { "server accept fail with e=${e.message}" }
                    // A closed server descriptor is recreated after a short pause
                    if (e.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true && running.get()) {
                        delay(400)
                        server = LocalServerSocket(localSocket.fileDescriptor)
                        continue
                    }
                    // Any other failure leaves no new client: accept again.
                    continue
                }
                val ascii = socket?.inputStream?.read()
                // A zero byte ends the loop only when running is already false; otherwise the
                // client is handled like any other. At end of stream, read returns -1, so the
                // client is still served.
                if (ascii == 0) {
                    log { "start accept server=$server thread=${Thread.currentThread().id} end" }
                    socket?.debug("invoke end")
                    if (!running.get()) {
                        break
                    }
                }
                // The client passes the descriptor to protect as ancillary data
                val descriptors = socket?.ancillaryFileDescriptors
                val size = descriptors?.size
                val descriptor = descriptors?.firstOrNull()
                // Only the first passed descriptor is protected. With none, fd is null and success
                // becomes false.
                val fd = descriptor?.let { getIntMethod.invoke(it) as Int }
                val success = fd?.let { vpnService.protect(it) } ?: false
                if (!success) {
                    log { "got ascii char: ${ascii?.toChar()} size is $size invokeFd is $fd success is $success" }
                }
                // The received descriptor is closed here whether protect succeeded or not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && descriptor != null) {
                    try {
                        Os.close(descriptor)
                    } catch (ignored: ErrnoException) {
                    }
                }
                // Reply with a status byte, followed by the raw addresses sent to the ACL
                try {
                    val hostListToBypass = DnsStore.hostEntries()
                    val ipListToBypass = DnsStore.ipEntries()
                    val shouldClearBypassHosts = DnsStore.bypassHostsDirty.get()
                    // Reading a dirty flag and resetting it means only this reply reports that
                    // change. A flag read as clean is left alone, so a change made meanwhile stays.
                    if (shouldClearBypassHosts) DnsStore.bypassHostsDirty.compareAndSet(true, false)
                    val shouldClearBypassIps = DnsStore.bypassIpsDirty.get()
                    if (shouldClearBypassIps) DnsStore.bypassIpsDirty.compareAndSet(true, false)
                    // useHostList only decides what counts as pending; the branches below test the
                    // host and IP lists separately.
                    val pending = if (DnsStore.useHostList()) hostListToBypass else ipListToBypass

                    // With nothing to report, the reply is 0 on success or -1. OutputStream.write
                    // keeps only the low eight bits, so -1 goes out as 255.
                    if (pending.isEmpty() && !shouldClearBypassHosts && !shouldClearBypassIps) {
                        socket?.outputStream?.write(if (success) 0 else -1)
                    } else if (hostListToBypass.isEmpty() && !shouldClearBypassIps) {
                        if (ipListToBypass.isNotEmpty() || shouldClearBypassHosts) {
                            if (DnsStore.clearMode == 0) {
                                val sent = ipListToBypass.take(10)
                                // Worked example: 12 pending IPs with useBypassHost give take(10),
                                // so status = 10*10+2 = 102, and the remaining two wait for later
                                // clients. On a failed protect the status becomes -1, but the
                                // addresses are still written and marked.
                                var status = sent.size * 10 + (if (BaseVpnService.useBypassHost) 2 else if (BaseVpnService.usePassHost) 5 else 0)
                                if (!success) status = -1
                                socket?.outputStream?.write(status)
                                sent.forEach { entry ->
                                    val bytes = InetAddress.getByName(entry.ip).address
                                    socket?.outputStream?.write(bytes, 0, bytes.size)
                                    DnsStore.updateEntry(entry, 0)
                                }
                                log { "remove bypass sent ${sent.joinToString(" ") { "${it.host}_${it.ip}" }}  to acl" }
                                if (ipListToBypass.size - sent.size <= 0) {
                                    log { "remove all bypassed ips" }
                                }
                            } else {
                                // In any other clear mode no addresses follow the status byte, and
                                // every pending IP entry is marked with 0 at once.
                                socket?.outputStream?.write(if (success) 3 else -1)
                                for (entry in ipListToBypass) {
                                    DnsStore.updateEntry(entry, 0)
                                }
                                log { "remove all bypassed host" }
                            }
                        }
                    } else {
                        // This branch runs when host entries exist or the IP flag was dirty. When
                        // only the flag is set, the list can be empty and the status is just the
                        // mode value. Example: two hosts with usePassHost and not useBypassHost
                        // give 2*10+4 = 24.
                        val sent = hostListToBypass.take(10)
                        var status = sent.size * 10 + (if (BaseVpnService.useBypassHost) 1 else if (BaseVpnService.usePassHost) 4 else 0)
                        if (!success) status = -1
                        socket?.outputStream?.write(status)
                        sent.forEach { entry ->
                            val bytes = InetAddress.getByName(entry.ip).address
                            socket?.outputStream?.write(bytes, 0, bytes.size)
                            DnsStore.updateEntry(entry, 2)
                        }
                        log { "add ${(if (BaseVpnService.useBypassHost) "bypass" else "pass")} ip ${sent.joinToString(" ") { "${it.host}_${it.ip}" }}  to acl" }
                    }
                } catch (ignored: Exception) {
                } finally {
                    socket?.debug("protect worker end!")
                    // This client is answered; its socket is closed before the next accept.
                    socket?.close()
                }
            }
        } catch (ignored: Exception) {
        } finally {
            // This runs whenever the loop ends, whether through the flags or through an exception
            // swallowed by the outer catch.
            try {
                server.close()
                socket?.close()
                localSocket.close()
            } catch (ignored: Exception) {
            }
        }
    }

}
