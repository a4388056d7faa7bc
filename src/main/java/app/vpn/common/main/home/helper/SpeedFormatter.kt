package app.vpn.common.main.home.helper

import java.util.Locale

/** Texts of the traffic speed and the connected time. */
object SpeedFormatter {
    private val units = arrayOf("B/s", "KB/s", "MB/s", "GB/s")

    /** Bytes per second as e.g. "512 B/s" or "1.2 KB/s". */
    fun formatSpeed(bytesPerSecond: Long): String {
        var value = bytesPerSecond.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytesPerSecond B/s" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** Milliseconds as "HH:mm:ss". */
    fun formatDuration(millis: Long): String {
        val s = millis / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }
}
