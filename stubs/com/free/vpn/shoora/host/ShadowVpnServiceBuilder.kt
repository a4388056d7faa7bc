package com.free.vpn.shoora.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * Stand-in for the device's VpnService.Builder under Robolectric (the host has no VPN system service).
 * Robolectric shadow for VpnService.Builder: the String overloads call the Android-only
 * InetAddress.parseNumericAddress (NoSuchMethodError on the JVM) and establish() has no VPN system service.
 * add(Dis)AllowedApplication NPE (no IPackageManager). establish() here hands out a real ParcelFileDescriptor on a temp file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    lateinit var realBuilder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dns += address
        return realBuilder
    }

    // the real ones NPE under Robolectric (verifyApp: IPackageManager is null)
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        allowed += packageName
        return realBuilder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowed += packageName
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val file = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).also {
            lastTun = it
            tunFile = file
        }
    }

    companion object {
        @JvmField val addresses = mutableListOf<String>()
        @JvmField val routes = mutableListOf<String>()
        @JvmField val dns = mutableListOf<String>()
        @JvmField val allowed = mutableListOf<String>()
        @JvmField val disallowed = mutableListOf<String>()
        @JvmField var lastTun: ParcelFileDescriptor? = null
        @JvmField var tunFile: File? = null
    }
}
