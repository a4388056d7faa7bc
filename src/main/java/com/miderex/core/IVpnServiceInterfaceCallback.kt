package com.miderex.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog

/** What the VPN service reports to a registered client (hand-written AIDL, in-process). */
interface IVpnServiceInterfaceCallback : IInterface {
    fun onQosResult(key: String?, qos: List<ProxyQos>?)
    fun onRunningStateChange(state: Int)
    fun onRealtimeTrafficUpdate(traffic: Traffic?, log: RealTimeTrafficLog?, time: Long, proxyTimes: Int)
    fun onTrafficUpdate(traffic: Traffic?, proxy: Proxy?, time: Long)
    fun host(host: String?)
    fun onConnectionClosed(traffic: Traffic?, proxy: Proxy?, status: Int, duration: Long)
    fun logCount(source: String?)

    /** The client side: a local Binder, so RemoteCallbackList can hold and link it. */
    abstract class Stub : Binder(), IVpnServiceInterfaceCallback {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.miderex.core.IVpnServiceInterfaceCallback"
        }
    }
}
