/*
 * Parcels a ping result by writing the proxy's fields inline, followed by the ping int.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/** The ping of [proxy] in ms (-1: unreachable). */
data class ProxyQos(val proxy: Proxy, val ping: Int) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        proxy.writeToParcel(dest, flags)
        dest.writeInt(ping)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProxyQos> {
            // Reads the Proxy fields through Proxy.CREATOR first, so the ping int is taken from
            // right after them.
            override fun createFromParcel(p: Parcel) = ProxyQos(Proxy.CREATOR.createFromParcel(p), p.readInt())
            override fun newArray(size: Int) = arrayOfNulls<ProxyQos>(size)
        }
    }
}
