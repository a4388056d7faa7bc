/*
 * Sets the application singleton and registers the shared NetworkService and AdSdkProvider before
 * any screen runs. It then installs lifecycle callbacks that count started activities and track
 * open ad screens, and it reports both counts to SplashActivity. Last, it starts InitHelper with
 * whether this process is the main one, meaning its process name equals the package name.
 */
package com.free.vpn.shoora

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import android.os.Process
import app.init.InitHelper
import app.util.AppPref
import com.core.feature.network.api.NetworkService
import com.core.feature.service.locator.ServiceLocator
import com.free.vpn.shoora.main.SplashActivity
import com.google.android.gms.ads.AdActivity
import com.lib.core.ads.sdk.manager.AdSdkProvider
import com.norderel.feature.ad.admob.adapter.activity.FullAdActivity

/**
 * The app: registers its services, tracks the screens in the foreground and starts the
 * initialisation in InitHelper.
 */
class VpnApplication : Application() {

    /** Activities started and not yet stopped. */
    var foregroundCount = 0

    /** Ad screens (AdActivity/FullAdActivity) created and not yet destroyed. */
    private val adActivities = mutableListOf<Activity>()

    override fun onCreate() {
        super.onCreate()
        // app is set first so that getInstance() works for everything registered or started below.
        // Reading it before onCreate throws, because a lateinit property is not yet set.
        app = this
        ServiceLocator.register(NetworkService::class.java, NetworkService())
        ServiceLocator.register(AdSdkProvider::class.java, AdSdkProvider())
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Each cold start enters the app through the splash once.
                if (activity is SplashActivity && savedInstanceState == null && SplashActivity.isColdStart()) {
                    AppPref.enterAppTimes++
                }
                // An ad screen is recorded in adActivities and counted in SplashActivity, and
                // onActivityDestroyed undoes both, so the count follows the ad screens that are
                // open.
                if (isAdScreen(activity)) {
                    adActivities.add(activity)
                    SplashActivity.incrementAdLaunchCount()
                }
            }

            override fun onActivityStarted(activity: Activity) {
                foregroundCount++
                // Coming back from the background shows the splash again (once per trigger).
                SplashActivity.launchSplashIfNeeded(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                foregroundCount--
                if (foregroundCount == 0) {
                    // The last started activity has stopped (the count is back to 0), so the app
                    // is in the background and the next onActivityStarted may show the splash.
                    SplashActivity.setCanLaunchSplash(true)
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                // remove returns true only for an activity recorded at creation, so destroying a
                // non-ad screen never lowers the ad count.
                if (adActivities.remove(activity)) {
                    SplashActivity.decrementAdLaunchCount()
                }
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null or may lack this pid; processName is then null, and
        // InitHelper is told this is not the main process.
        val processName = am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        InitHelper.init(processName == packageName)
    }

    /** Finishes the open ad screens, if any. */
    fun finishAdActivityIfNeed() {
        // Iterates a copy, so a removal by onActivityDestroyed during the loop cannot disturb the
        // iteration.
        adActivities.toList().forEach { it.finish() }
    }

    private fun isAdScreen(activity: Activity) = activity is AdActivity || activity is FullAdActivity

    companion object {
        private lateinit var app: VpnApplication

        @JvmStatic
        fun getInstance(): VpnApplication = app
    }
}
