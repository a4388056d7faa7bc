/*
 * Carries the session byte totals and speeds across a Parcel as four longs.
 */
package com.miderex.core.analyse

import android.os.Parcel
import android.os.Parcelable

/** Bytes sent and received in a session, and the current speeds in bytes/s. */
data class Traffic(var upload: Long, var download: Long, var uploadSpeed: Long, var downloadSpeed: Long) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(upload)
        dest.writeLong(download)
        dest.writeLong(uploadSpeed)
        dest.writeLong(downloadSpeed)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Traffic> {
            // Reads in the order writeToParcel writes: upload, download, uploadSpeed,
            // downloadSpeed. Changing the order on only one side would swap the fields.
            override fun createFromParcel(p: Parcel) = Traffic(p.readLong(), p.readLong(), p.readLong(), p.readLong())
            override fun newArray(size: Int) = arrayOfNulls<Traffic>(size)
        }
    }
}
