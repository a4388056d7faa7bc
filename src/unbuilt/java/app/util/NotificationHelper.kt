/*
 * Shows, updates and removes one app notification under a single fixed ID and channel, and passes
 * badge counts on to b. updateBadgeCount and clearNotifications call b first, then on Android O
 * and later also post or cancel the notification, which keeps the O-only showNotification behind a
 * version check. showNotification recreates the channel each time and builds a silent, tap-to-open
 * notification whose title follows ConnectModel's connection state. It then applies a
 * reflection-based badge step for certain device brands and posts the result.
 */
package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.main.model.ConnectModel
import i.a.a.b
import java.util.Locale

object NotificationHelper {

    /**
     * Shared by notify and cancel, so each showNotification replaces the previous notification and
     * cancelNotification removes it.
     */
    private const val NOTIFICATION_ID = 4097
    private const val CHANNEL_ID = "norderel"

    /**
     * 注销通知
     */
    fun cancelNotification(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.cancel(NOTIFICATION_ID)
    }

    /**
     * 创建通知渠道
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(manager: NotificationManagerCompat) {
        // Called on every show; creating a channel whose ID already exists keeps the user's
        // current importance and sound settings, so these values take effect only the first time.
        manager.createNotificationChannel(
                NotificationChannel(
                        CHANNEL_ID,
                        "com.free.vpn",
                        NotificationManager.IMPORTANCE_MIN
                ).apply {
                    enableLights(true)
                    lightColor = Color.RED
                    setShowBadge(true)
                    setSound(null, null)
                }
        )
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun showNotification(context: Context) {
        val manager = NotificationManagerCompat.from(context)

        createNotificationChannel(manager)

        // Tapping opens MainActivity through a PendingIntent with request code 0. FLAG_IMMUTABLE
        // is required for apps targeting Android 12 or later. When connected, the title offers to
        // disconnect; otherwise it offers to connect.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setSound(null)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .setContentTitle(context.getString(if (ConnectModel.getInstance().state.isConnected()) R.string.notification_disconnect_vpn else R.string.notification_connect_vpn))
            .setContentText(context.getString(R.string.notification_description))

        val notification = builder.build().apply { setMiuiBadgeCount() }

        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * b.d runs on every version; only Android O and later also cancel the posted notification.
     */
    fun clearNotifications(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.d(context)
            cancelNotification(context)
        } else {
            b.d(context)
        }
    }

    /**
     * The number goes only to b.a. On O and later the notification is re-posted, and on the
     * matched brands it carries a message count of 1, not this number.
     */
    fun updateBadgeCount(context: Context, number: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.a(context, number)

            showNotification(context)
        } else {
            b.a(context, number)
        }
    }

    /**
     * Compares the lowercased Build.BRAND with two fixed brand strings. On a match, it reads the
     * private extraNotification field by reflection and calls its setMessageCount with 1. Any
     * exception, such as a missing field or method, is printed, and the same instance is returned
     * either way.
     */
    fun Notification.setMiuiBadgeCount(): Notification {
        if ("xiaomi" == Build.BRAND.lowercase(Locale.getDefault()) || "redmi" == Build.BRAND.lowercase(Locale.getDefault())) {
            try {
                val field = javaClass.getDeclaredField("extraNotification")
                val extraNotification = field[this]

                val method = extraNotification.javaClass.getDeclaredMethod("setMessageCount", Int::class.javaPrimitiveType)
                method.invoke(extraNotification, 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return this
    }

}
