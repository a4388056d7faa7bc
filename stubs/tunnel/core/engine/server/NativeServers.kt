package tunnel.core.engine.server

import android.os.ParcelFileDescriptor
import android.util.Log
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import tunnel.core.engine.process.ProcessPool

/** Stand-in for the engine's native local SOCKS5 server process: nothing is started. */
class TcpServer(val service: BaseVpnService, val pool: ProcessPool, val proxy: Proxy) {
    fun start() { Log.d("tunnel", "TcpServer stand-in: no process started") }
    fun stop() {}
}

/** Stand-in for the engine's native SOCKS5 server for the ACL proxy: nothing is started. */
class TcpServerAcl(val service: BaseVpnService, val pool: ProcessPool, val proxy: Proxy) {
    fun start() { Log.d("tunnel", "TcpServerAcl stand-in: no process started") }
    fun stop() {}
}

/** Stand-in for the engine's native tun-to-SOCKS process: it holds the tun descriptor, moves no packet. */
class Tun2SocksServer(val service: BaseVpnService, val pool: ProcessPool, val tun: ParcelFileDescriptor, val onFail: () -> Unit) {
    fun start() { Log.d("tunnel", "Tun2SocksServer stand-in: no process started") }
    fun stop() {}
}

/** Stand-in for the engine's native UDP relay. */
class UdpServer
