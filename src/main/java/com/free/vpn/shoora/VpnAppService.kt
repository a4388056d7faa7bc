/*
 * Runs the app's VPN service on top of AppVpnService and supplies what the base class asks for:
 * the notification icon, the notification layouts, the app lists and the PendingIntent that opens
 * MainActivity. getCustomContentView and getCustomBigContentView build fresh RemoteViews and cache
 * them in two fields. onNotificationUpdate later rewrites only those cached objects, so it has
 * nothing to change until a getter has run. Most hooks also log an event on a GlobalScope IO
 * coroutine, so the logging never blocks the caller.
 */
package com.free.vpn.shoora

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews

import com.free.vpn.shoora.main.MainActivity
import com.free.vpn.shoora.utils.SystemEventReceiver
import com.miderex.sdk.AppVpnService

import app.util.ThemeUtil
import app.vpn.common.main.home.helper.SpeedFormatter
import core.logging.AdLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.random.Random

class VpnAppService : AppVpnService(), AdLogger {

    /**
     * Cached notification layouts. They stay null until the matching getter runs, and
     * onNotificationUpdate skips a null one.
     */
    private var customContentViews: RemoteViews? = null
    private var customBigContentViews: RemoteViews? = null
    /**
     * Holds the delayed receiver attach started in onCreate so that onDestroy can cancel it.
     */
    private var attachJob: Job? = null

    /**
     * These three overrides send logging to AdLogger's own implementations through the explicit
     * super<AdLogger> qualifier.
     */
    override fun log(text: String, exception: Throwable, isFatal: Boolean) {
        super<AdLogger>.log(text, exception, isFatal)
    }

    override fun logException(exception: Throwable) {
        super<AdLogger>.logException(exception)
    }

    override fun logEvent(text: String) {
        super<AdLogger>.logEvent(text)
    }

    /**
     * A keep-alive notification with empty content and a disconnected state is posted as soon as
     * the service exists. A failure here is logged so that creation still finishes.
     */
    override fun onCreate() {
        super.onCreate()
        try {
            showKeepAliveNotification(configureIntent, "", false)
        } catch (e: Exception) {
            log("error", e)
        }
        // The receiver is attached 10 seconds later on an IO coroutine in GlobalScope, so onCreate
        // never waits for it; onDestroy cancels a wait that has not ended.
        attachJob = GlobalScope.launch(Dispatchers.IO) {
            delay(10000)
            SystemEventReceiver.getInstance().attach(this@VpnAppService)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first stops a still-pending attach from running after the service is gone.
        // detach is called whether or not attach ever ran.
        attachJob?.cancel()
        SystemEventReceiver.getInstance().detach()
    }

    /**
     * Each read of the icon logs an event, then returns the same mipmap resource.
     */
    override val smallIcon: Int
        get() {
            GlobalScope.launch(Dispatchers.IO) {
                logEvent("getSmallIcon")
            }
            return R.mipmap.ic_banner
        }

    override fun getCustomContentView(connected: Boolean): RemoteViews? {
        GlobalScope.launch(Dispatchers.IO) {
            logEvent("getCustomContentView")
        }
        // Each call replaces the cached view with a newly built one. Any speed text set by an
        // earlier onNotificationUpdate is lost, and the speed row stays hidden until the next
        // update.
        customContentViews = buildRemoteViews(connected)
        return customContentViews
    }

    override fun getCustomBigContentView(connected: Boolean): RemoteViews? {
        GlobalScope.launch(Dispatchers.IO) {
            logEvent("getCustomBigContentView")
        }
        customBigContentViews = buildRemoteViews(connected)
        return customBigContentViews
    }


    /**
     * Builds the base layout: title colour from the current theme, speed row hidden, and status
     * text and link icon chosen by connected. For example, connected = false gives the
     * disconnected string and ic_link_off.
     */
    private fun buildRemoteViews(connected: Boolean): RemoteViews {
        GlobalScope.launch(Dispatchers.IO) {
            logEvent("createDefaultView")
        }
        val remoteView = RemoteViews(packageName, R.layout.default_notification)
        // theme
        if (ThemeUtil.isDarkTheme(this)) {
            remoteView.setTextColor(R.id.title, Color.WHITE)
        } else {
            // The literal is a Long, so toInt() narrows it to the Int colour that setTextColor
            // takes. The alpha byte ends up in the sign bit.
            remoteView.setTextColor(R.id.title, 0xFF212121.toInt())
        }
        remoteView.setViewVisibility(R.id.speed, View.GONE)
        remoteView.setTextViewText(
            R.id.status,
            if (connected) getString(R.string.connected) else getString(R.string.disconnected)
        )
        remoteView.setImageViewResource(
            R.id.vpn_status,
            if (connected) R.drawable.ic_link_on else R.drawable.ic_link_off
        )
        return remoteView
    }

    /**
     * Mutates the cached RemoteViews in place. Unlike buildRemoteViews, it makes the speed row
     * visible. It reapplies theme colour, status and icon, so a theme change since the views were
     * built is picked up here.
     */
    override fun onNotificationUpdate(
        connected: Boolean,
        speed: Long?,
        uploadBytes: Long?,
        downloadBytes: Long?,
        hostName: String?,
        connectionAlerted: Boolean?
    ) {
        // Both cached views get the same changes. return@forEach moves on to the next element
        // instead of leaving the method.
        arrayListOf(customContentViews, customBigContentViews).forEach { remoteView ->
            if (remoteView == null) return@forEach
            // The try sits inside the loop, so an error on one view is logged and the other view
            // is still updated.
            try {
                if (ThemeUtil.isDarkTheme(this)) {
                    remoteView.setTextColor(R.id.title, Color.WHITE)
                } else {
                    remoteView.setTextColor(R.id.title, 0xFF212121.toInt())
                }
                remoteView.setViewVisibility(R.id.speed, View.VISIBLE)
                // A null speed is shown as zero. For example, speed = null passes 0L to
                // SpeedFormatter.formatSpeed.
                remoteView.setTextViewText(R.id.speed, SpeedFormatter.formatSpeed(speed ?: 0L))
                remoteView.setTextViewText(
                    R.id.status,
                    if (connected) getString(R.string.connected) else getString(R.string.disconnected)
                )
                remoteView.setImageViewResource(
                    R.id.vpn_status,
                    if (connected) R.drawable.ic_link_on else R.drawable.ic_link_off
                )
            } catch (e: Throwable) {
                log("error", e)
            }
        }
    }


    /**
     * Packages that the base service receives as the user blacklist. The getter builds a new list
     * on every read.
     */
    override val userBlackListApps: List<String>
        get() = listOf(
            "com.delphicoder.flud.paid",
            "com.foossi.bitcloud",
            "com.frostwire.android",
            "com.kexmon.bittorent",
            "com.hrsali.movies.browser",
            "com.biglybt.android.client",
            "idm.internet.download.manager",
            "lt.yts",
            "com.amnis",
            "com.content.magnetsearch",
            "com.content.magnetsearch",
            "idm.internet.download.manager.plus",
            "com.asterisklab.tornado",
            "com.AndroidA.DroiDownloader",
            "com.technoxyz.android",
            "com.jordan.lane.moviedownloader",
            "movie.tvshow.details",
            "com.yts.latest_movies",
            "org.itsasoftware.dast",
            "com.siberianwildapps.tapeer",
            "idm.internet.download.manager.adm.lite",
            "reminder.todo.list.com",
            "com.techbii.seedr",
            "net.yupol.transmissionremote.app",
            "org.equeim.tremotesf",
            "com.taylor.lane.movies",
            "org.transdroid.lite",
            "org.freedownloadmanager.fdm",
            "org.jsp.wide",
            "com.caseyrowe.nzb360",
            "mx.yts.sabinapp.yify",
            "app1337xfree.movies.tvseries.music.free.app.nw",
            "org.viento.breeze",
            "org.acestream.media",
            "com.resilio.sync",
            "cn.rootvip.download",
            "org.viento.probreeze",
            "com.averycodes.yts_browser",
            "com.morgan.aria2app",
            "com.ytsmoviedownload.moviedownloader",
            "com.movie.skd.downloader",
            "com.ss.video",
            "com.portcase.player.android",
            "com.movie.hd.movies",
            "org.acestream.media.atv",
            "com.masterwok.shrimplesearch",
            "app.no.ytsnoads",
            "com.neogb.rtac",
            "com.tutor93.tovplay",
            "movie.show.moviedownloader",
            "free.freemovies.moviedownloader.yts",
            "com.uzbeckyi.gambit",
            "nl.robinvale.nzbmanager",
            "com.rsa.transgui",
            "com.kexmon.theMovieApp",
            "com.flowapp.tvmagnet",
            "demo.magnet.glitter",
            "com.rsa.transguip",
            "com.gbsoft.transmission",
            "com.downloadmanager.moviedownloader",
            "com.sg.moviesindex",
            "cili.niao.search.bt.ci.li",
            "com.redhat.movie_downloader",
            "com.flowapp.tvmagnet2",
            "com.horizonhigh.webseriesdownloader",
            "com.efs.movietime",
            "com.sancel.vlmediaplayer",
            "com.revolgenx.lemillion",
            "Bitport.io",
            "io.bitport.app",
            "topl.app.player.android",
            "com.logiclooper.idm",
            "com.rubycell.apps.internet.download.manager",
            "com.skaytouch.skydownloader",
            "idm.full.free",
            "com.appybuilder.ideaberry0.tolink",
            "it.emrc.android",
            "com.internet.delivered",
            "com.ap.transmission.btc",
            "com.box.video.downloader",
            "org.dkf.jmule",
            "org.dkfsoft.AndroidMuleFree",
            "org.dkfsoft.AMule",
            "org.anacletus.geted2k",
            "com.devwom.amldonkey",
            "org.genux.muledroid",
            "zerolab.android.pdown",
            "com.delphicoder.flud",
            "com.vuze.android.remote",

            "com.jordan.coding.muvi"
        )

    /**
     * An empty whitelist, and an empty list of domains for ad preloading.
     */
    override val userWhiteListApps: List<String>
        get() = listOf()

    override val preloadAdsDomain: List<String>
        get() = listOf()

    /**
     * Returns null rather than an empty list. What null means is left to the base class.
     */
    override val notUsingProxyApps: List<String>?
        get() = null

    override val TAG: String
        get() = "vpn-service"

    /**
     * Opens MainActivity and marks the launch with a "source" extra. SINGLE_TOP together with
     * CLEAR_TOP reuses an existing MainActivity at the top of the stack instead of stacking a new
     * one.
     */
    override val configureIntent: PendingIntent
        get() {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("source", 10010)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The request code is drawn from 0 to 999 on every read, so successive reads usually
            // give distinct PendingIntents. FLAG_IMMUTABLE stops the receiver from changing the
            // intent.
            return PendingIntent.getActivity(this, Random.nextInt(1000), intent, PendingIntent.FLAG_IMMUTABLE)
        }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This repeats the onCreate notification on each start command. Exceptions are logged so
        // that the base onStartCommand always runs and its result is returned.
        try {
            showKeepAliveNotification(configureIntent, "", false)
        } catch (e: Exception) {
            log("error", e)
        }
        return super.onStartCommand(intent, flags, startId)

    }

    /**
     * Every Throwable from the base call is caught here. The try blocks in onCreate and
     * onStartCommand therefore mainly see errors raised before this method runs, such as while
     * reading configureIntent for the argument.
     */
    override fun showKeepAliveNotification(
        pendingIntent: PendingIntent?,
        content: String,
        isConnected: Boolean
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            logEvent("showKeepAliveNotification")
        }
        try {
            super.showKeepAliveNotification(pendingIntent, content, isConnected)
        } catch (e: Throwable) {
            log("error", e)
        }
    }

    /**
     * Like showKeepAliveNotification: it logs the event off the main thread and swallows any
     * Throwable from the base call after logging it.
     */
    override fun showStoppingNotification(pendingIntent: PendingIntent?) {
        GlobalScope.launch(Dispatchers.IO) {
            logEvent("showStoppingNotification")
        }
        try {
            super.showStoppingNotification(pendingIntent)
        } catch (e: Throwable) {
            log("error", e)
        }
    }

}
