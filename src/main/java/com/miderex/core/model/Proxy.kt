/*
 * Parcels a server as string, int, string, int, int, with isPremium stored as 1 or 0.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/** A VPN server as the tunnel uses it: address, ISO country, premium flag and backend server id. */
data class Proxy(var host: String?, var port: Int, var country: String?, var isPremium: Boolean, var serverId: Int) :
    Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeString accepts null, so a null host or country comes back as null.
        dest.writeString(host)
        dest.writeInt(port)
        dest.writeString(country)
        dest.writeInt(if (isPremium) 1 else 0)
        dest.writeInt(serverId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Proxy> {
            // Reads the fields in write order; any stored premium int other than 1 reads back as
            // not premium.
            override fun createFromParcel(p: Parcel) =
                Proxy(p.readString(), p.readInt(), p.readString(), p.readInt() == 1, p.readInt())

            override fun newArray(size: Int) = arrayOfNulls<Proxy>(size)
        }
    }
}
