package com.miderex.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import com.miderex.core.model.Proxy
import com.miderex.core.model.RealTimeTrafficLog

/**
 * The VPN service's binder API (hand-written AIDL). Service and SDK share one process, so [Stub] is
 * a local binder with no transaction marshalling.
 */
interface IVpnServiceInterface : IInterface {
    fun getQos(testHost: String?, proxies: List<Proxy>?)
    fun getPing(proxy: Proxy?): Int
    fun changeProxyApps(local: List<String>?, remote: List<String>?, enableRoute: Boolean)
    fun getUseVpnTime(): Long
    fun register(cb: IVpnServiceInterfaceCallback?)
    fun isOneShot(): Boolean
    fun unregister(cb: IVpnServiceInterfaceCallback?)
    fun canShowComingBackAds(): Boolean
    fun addDnsForHost(host: String?, ips: List<String>?)
    fun addHostToLocalResolve(host: String?)
    fun addWhiteListHosts(hosts: List<String>?): Boolean
    fun removeWhiteListHosts(hosts: List<String>?): Boolean
    fun reset2PassAllHosts(): Boolean
    fun bypassHost(host: String?): Boolean
    fun bypassHosts(hosts: List<String>?): Boolean
    fun removeBypassHost(host: String?): Boolean
    fun removeBypassHosts(hosts: List<String>?): Boolean
    fun removeAllBypassHosts(): Boolean
    fun getRunningState(): Int
    fun connectVpn(
        trafficLog: RealTimeTrafficLog?, servers: List<Proxy>?, isUseVpnNotification: Boolean, mode: Int, hosts: List<String>?
    )
    fun replaceOtherVpn()
    fun getLocalSocks5ServerHost(): String
    fun getLocalSocks5ServerPort(): Int
    fun getLocalDnsServerHost(): String
    fun getLocalDnsServerPort(): Int
    fun switchHostMode(mode: Int, hosts: List<String>?): Boolean
    fun changeVpnNotification(enable: Boolean)
    fun stopVpn(reason: Int)
    fun smoothCasting(enable: Boolean)

    /** The service side: a local Binder that [asInterface] hands back as itself. */
    abstract class Stub : Binder(), IVpnServiceInterface {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.miderex.core.IVpnServiceInterface"

            /** The interface of a binder from this process; null for any other binder. */
            fun asInterface(obj: IBinder?): IVpnServiceInterface? =
                obj?.queryLocalInterface(DESCRIPTOR) as? IVpnServiceInterface
        }
    }
}
