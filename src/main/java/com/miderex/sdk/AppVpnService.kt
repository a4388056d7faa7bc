package com.miderex.sdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.miderex.core.BaseVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's VPN service base: the ongoing notification with the subclass's RemoteViews, refreshed
 * every second with the measured traffic while connected, the app lists, the DNS answers kept per
 * host and the shutdown of the local servers.
 */
abstract class AppVpnService : BaseVpnService() {
    open val TAG: String
        get() = "AppVpnService"

    /** Small icon of the ongoing notification. */
    abstract val smallIcon: Int

    /** Apps that may be excluded from the tunnel (intersected with the chosen not-proxied apps). */
    abstract val userBlackListApps: List<String>

    /** Apps that may be routed in white-list mode (intersected with the chosen proxied apps). */
    abstract val userWhiteListApps: List<String>

    private val hosts = ConcurrentHashMap<String, List<String>>()
    private var builder: NotificationCompat.Builder? = null
    private var disappearJob: Job? = null
    private var trafficJob: Job? = null

    open fun log(text: String, exception: Throwable, isFatal: Boolean) {
        Log.e(TAG, text, exception)
    }

    open fun logException(exception: Throwable) {
        Log.e(TAG, exception.message, exception)
    }

    open fun logEvent(text: String) {
        Log.i(TAG, text)
    }

    /** Collapsed content of the notification; null keeps the plain title and text. */
    open fun getCustomContentView(connected: Boolean): RemoteViews? = null

    /** Expanded content of the notification; null keeps the plain title and text. */
    open fun getCustomBigContentView(connected: Boolean): RemoteViews? = null

    /** Called every second while connected, before the notification is posted again. */
    open fun onNotificationUpdate(
        connected: Boolean, speed: Long?, uploadBytes: Long?, downloadBytes: Long?,
        hostName: String?, connectionAlerted: Boolean?
    ) {
    }

    override fun getWhiteListApps(): List<String>? = userWhiteListApps

    override fun getBlackListApps(): List<String>? = userBlackListApps

    override fun getSessionName(): String = applicationInfo.loadLabel(packageManager).toString()

    override fun insertHost(host: String, ip: String, ips: List<String>) {
        hosts[host] = ips
    }

    override fun getHost(host: String, ip: String): List<String> = hosts[host].orEmpty()

    /** With disappearEnable the notification is removed after 5 s unless connected by then. */
    override fun showKeepAliveNotification(
        intent: PendingIntent?, notificationText: String, disappearEnable: Boolean
    ) {
        post(intent, notificationText, getState() == RUNNING_STATE_CONNECTED)
        if (disappearEnable) disappearJob = GlobalScope.launch(Dispatchers.Main) {
            delay(5000)
            if (getState() != RUNNING_STATE_CONNECTED) stopForeground(true)
        }
    }

    override fun showAllTimeNotification(intent: PendingIntent?) {
        val connected = getState() == RUNNING_STATE_CONNECTED
        post(intent, if (connected) getInitialNotificationContent() else "Tap to connect", connected)
    }

    override fun showNotification(intent: PendingIntent?) = post(intent, "Connected", true)

    override fun showConnectingNotification(intent: PendingIntent?) = post(intent, "Connecting...", false)

    override fun showStoppingNotification(intent: PendingIntent?) = post(intent, "Stopping...", false)

    /** Posts the ongoing notification as the foreground notification, unless notifications are off. */
    private fun post(intent: PendingIntent?, text: String, connected: Boolean) {
        disappearJob?.cancel()
        if (!getEnableNotification()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getSessionName(), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(smallIcon)
            .setContentTitle(getSessionName()).setContentText(text).setContentIntent(intent)
            .setOngoing(true).setOnlyAlertOnce(true)
        getCustomContentView(connected)?.let { builder.setCustomContentView(it) }
        getCustomBigContentView(connected)?.let { builder.setCustomBigContentView(it) }
        this.builder = builder
        startForeground(ONGOING_NOTIFICATION_ID, builder.build())
    }

    override fun onRunningStateUpdate(state: Int) {
        super.onRunningStateUpdate(state)
        // Stored at once too, so the notification posted below reads the new state.
        setState(state)
        trafficJob?.cancel()
        if (state == RUNNING_STATE_DISCONNECTING) showStoppingNotification(mConfigureIntent)
        if (state == RUNNING_STATE_STOPPED) showKeepAliveNotification(mConfigureIntent, "Tap to connect")
        if (state == RUNNING_STATE_CONNECTED) trafficJob = GlobalScope.launch(Dispatchers.Main) {
            while (true) {
                delay(1000)
                updateTraffic()
            }
        }
    }

    /** Hands the measured traffic to onNotificationUpdate, which patches the posted views. */
    private fun updateTraffic() {
        val builder = builder ?: return
        val (traffic, alerted) = requestTraffic() ?: Pair(null, null)
        onNotificationUpdate(
            true, traffic?.let { it.uploadSpeed + it.downloadSpeed }, traffic?.upload,
            traffic?.download, currentProxy?.host, alerted
        )
        if (getEnableNotification()) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(ONGOING_NOTIFICATION_ID, builder.build())
        }
    }

    /** Stops the local servers and closes the tunnel; the next connect starts them anew. */
    override suspend fun closeResource() {
        aclDispatcher?.job?.cancel()
        aclDispatcher = null
        dnsGuard?.job?.cancel()
        dnsGuard = null
        protectWorker?.cancel()
        protectWorker = null
        tcpServer?.stop()
        tcpServer = null
        tcpServerAcl?.stop()
        tcpServerAcl = null
        tun2socksServer?.stop()
        tun2socksServer = null
        processPool?.stop()
        processPool = null
        tunfd?.close()
        tunfd = null
    }

    private companion object {
        const val CHANNEL_ID = "vpn_service"
    }
}
