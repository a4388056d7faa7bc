/*
 * Only the start time crosses a Parcel, written as a single long.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/** The traffic log of one VPN session, begun at [startTime]. */
class RealTimeTrafficLog(val startTime: Long = System.currentTimeMillis()) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(startTime)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RealTimeTrafficLog> {
            // Passing the read value keeps the sender's start time instead of the default current
            // time.
            override fun createFromParcel(p: Parcel) = RealTimeTrafficLog(p.readLong())
            override fun newArray(size: Int) = arrayOfNulls<RealTimeTrafficLog>(size)
        }
    }
}
