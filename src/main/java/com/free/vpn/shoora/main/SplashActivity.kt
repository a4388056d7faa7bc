/*
 * Runs the launch and return-to-app splash screen. On resume it shows either a first-run welcome
 * page, with a privacy-policy consent and an auto-connect choice, or the ad path: a cached
 * app-open native ad, or a configured wait followed by an interstitial. After the wait it either
 * finishes, when re-entered from the background, or opens MainActivity, with action "connect" when
 * auto-connect applies. Opening the main screen depends on InitHelper.vpnStatus and re-enters
 * through a result callback while the status is 0. Companion state shared across instances lets
 * other activities decide when to relaunch the splash over a returning app.
 */
package com.free.vpn.shoora.main

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.Html
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.lifecycle.lifecycleScope

import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R
import com.free.vpn.shoora.VpnApplication
import com.free.vpn.shoora.main.model.ConnectModel
import com.google.android.gms.ads.AdActivity
import com.norderel.feature.ad.admob.adapter.activity.FullAdActivity

import kotlinx.android.synthetic.main.activity_splash.*

import me.jessyan.autosize.utils.AutoSizeUtils

import com.lib.core.ads.mediation.core.interstitial.AdMediation
import com.lib.core.ads.sdk.manager.display.NativeAdCache
import shared.kit.ad.sdk.unit.natives.view.ShowableNativeAd
import com.free.vpn.shoora.main.utils.PackageUtils
import shared.kit.common.android.util.showToastShort
import app.init.InitHelper
import app.ad.AdManager
import app.ad.AdNativeManager
import app.ad.InterstitialAdManager
import app.vpn.common.main.home.helper.ConnectTimeHelper
import com.free.vpn.shoora.core.config.NetworkStatus
import shared.vpn.app.core.module.config.SplashDelayConfig
import app.vpn.common.main.home.stat.AnalyticsTracker
import app.vpn.common.main.home.stat.AutoConnectStatEvents
import shared.vpn.app.core.module.track.UiEvents
import app.util.AppPref
import app.util.NetworkUtils

class SplashActivity : BaseActivity(R.layout.activity_splash) {

    /**
     * Set by playAnim and showOpenAd. Once true, onResume stops scheduling the logo and progress
     * animation.
     */
    private var hasPlayAnim = false
    /**
     * Milliseconds used both for the post-wait step in initView and as the progress bar animation
     * duration. It stays 2000 until initView replaces it.
     */
    private var delay = 2000

    override fun initViews() {
        // Stamps the time that shouldShowSplashAd checks, so another splash can't be launched
        // until at least about three seconds after this one.
        lastShowAdSplash = System.currentTimeMillis()
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // The branch waits until the activity is resumed. onResume separately schedules playAnim
        // 400 ms later.
        lifecycleScope.launchWhenResumed {
            ConnectTimeHelper.markInitialized(true)
            // The welcome page appears only while the guide flag is set and no connection has ever
            // been made. Everyone else goes to the ad and delay path.
            if (AppPref.needShowNewUserGuide && !ConnectTimeHelper.hasConnected()) {
                newUserLayout.visibility = View.VISIBLE
                initNewUserView()

                // The welcome-page impression is reported one second after showing, and any
                // exception from the tracker is swallowed.
                postDelayed(1000) {
                    try {
                        AutoConnectStatEvents.track("auto_connect","act" to "wel_page_show")

                    }catch (e:Exception){

                    }
                }
            } else {
                newUserLayout.visibility = View.GONE
                initView()
            }
        }
    }

    private fun initNewUserView() {
        val build = "norderel"
        if (arrayOf("lightspeed", "lightspeedoppo").contains(build)) {
            startActivity(Intent(this, SplashNewUserActivity::class.java))
            finish()
            return
        }

        // "arrow" pads the logo bottom by 100dp. Every other build value shrinks the logo to 85%
        // and pads it by 120dp.
        if (build == "arrow") {
            logoLayout.setPadding(
                0, 0, 0,
                AutoSizeUtils.dp2px(
                    VpnApplication.getInstance(),
                    100f
                )
            )
        } else {
            // 把中间的logo缩小一点
            logoLayout.scaleX = 0.85f
            logoLayout.scaleY = 0.85f
            logoLayout.setPadding(
                0, 0, 0,
                AutoSizeUtils.dp2px(
                    VpnApplication.getInstance(),
                    120f
                )
            )
        }
        // The auto-connect choice starts selected, so accepting the welcome page without touching
        // it passes autoConnect = true to turnToMain.
        selectedIv.isSelected = true
        // The policy string holds HTML markup that Html.fromHtml renders as styled text.
        privatePolicyTv.text = Html.fromHtml(getString(R.string.report_private_policy))

        selectedLayout.setOnClickListener {
            // Each tap flips the auto-connect choice and resets the enter button text to the app
            // name.
            selectedIv.isSelected = !selectedIv.isSelected
            enterTv.text = getString(R.string.app_name)
        }

        privatePolicyTv.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
            UiEvents.track("privacy_policy_click", "about_us")
        }

        enterTv.setOnClickListener {
            // Entry requires the agreement checkbox. The guide flag is cleared only on acceptance,
            // so declining leaves the welcome page in place for the next launch.
            if (!agreeCheckBox.isChecked) {
                AutoConnectStatEvents.track("auto_connect","act" to "wel_page_enter_deny")
                showToastShort(getString(R.string.report_private_policy_tips))
            } else {
                AppPref.needShowNewUserGuide = false
                turnToMain(selectedIv.isSelected)

                // The event status records whether the user entered with auto-connect on ("auto")
                // or off ("not_auto").
                AutoConnectStatEvents.track("auto_connect","act" to "wel_page_enter_click",
                    "status" to if(selectedIv.isSelected){"auto"}else{"not_auto"})
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            UiEvents.trackScreen("flash")
        } catch (e: Throwable) {
        }
        // Starts the animation 400 ms after each resume until it has run once or an open ad has
        // taken over.
        if (!hasPlayAnim) {
            postDelayed(400) {
                playAnim()
            }
        }
    }

    private fun initView() {
        // Clearing the flag here means onDestroy and onBackPressed report no welcome-page events
        // on this path.
        AppPref.needShowNewUserGuide = false

        // Ads are allowed only when the "back_1_int" placement is enabled and AdManager's click
        // cooldown is inactive.
        val canShow = AdMediation.isEnabled("back_1_int") && !AdManager.isClickCooldownActive()
        AnalyticsTracker.trace(msg = "show splash ad: canshow:" + canShow + "  priority:" + NetworkStatus.priority() + " isback:" + isBackToHome + " has openad:" + NativeAdCache.hasAd("app_open_ad"))
        // Two routes lead to the app-open ad, and both need a cached "app_open_ad". The first
        // applies on a return from background when the priority is "open". The second applies
        // whenever no interstitial is busy, regardless of priority or return state.
        if (canShow && NetworkStatus.priority() == "open" && isBackToHome && NativeAdCache.hasAd("app_open_ad")) {
            showOpenAd()
            return
        }

        if (canShow && InterstitialAdManager.isBusy().not() && NativeAdCache.hasAd("app_open_ad")) {
            showOpenAd()
            return
        }

        // 非广告状态下跳转到首页的操作
        delay = try {
            // The wait comes from the back or launch config and falls back to 2000 ms if the
            // config throws. It is then raised to at least 1000 ms, so a configured 500 becomes
            // 1000.
            if (isBackToHome) SplashDelayConfig.backDelay() else SplashDelayConfig.launchDelay()
        } catch (e: Throwable) {
            2000
        }

        if(delay < 1000){
            delay = 1000
        }

        postDelayed(delay.toLong()) {
            log("finish splash")
            // hasInit becomes true only at the end of this block, so the first splash never takes
            // this exit. Later splashes just finish without an ad while foregroundCount is above
            // 1.
            if (hasInit) {
                if (VpnApplication.getInstance().foregroundCount > 1) {
                    log("getForegroundCount more than 1, finish")
                    AnalyticsTracker.trace(msg = "skip show back ad , init:" + hasInit + "  forNum:" + VpnApplication.getInstance().foregroundCount)
                    finish()
                    return@postDelayed
                }
            }

            // The interstitial is attempted on both the return path and the main-screen path.
            showAd()

            if (isBackToHome) {
                AnalyticsTracker.trace(msg = "splash close type:finish")
                // Reset so back presses work again and the next launch counts as a normal start.
                isBackToHome = false
                finish()
            } else {
                AnalyticsTracker.trace(msg = "splash close type:open main")
                // Auto-connect is requested only on a cold start by a user who has connected
                // before. turnToMain then clears coldStart.
                turnToMain(isColdStart() && ConnectTimeHelper.hasConnected())
                if (NetworkUtils.isNetworkAvailable(VpnApplication.getInstance())) {
                    ConnectTimeHelper.refresh()
                }
            }
            hasInit = true
        }
    }

    private fun showAd() {
        if (AdMediation.isEnabled("back_1_int")) {
            UiEvents.track("back_app_trigger", "")
            // The interstitial is shown whenever the placement is enabled. Reloading it and
            // preparing the next app-open ad happen only while vpnStatus is 1 and the connection
            // is up.
            AdManager.showInterstitialAd(InterstitialAdManager.getPlacement())
            // 预加载广告
            if (InitHelper.vpnStatus == 1) {
                if (ConnectModel.instance().getState().isConnected()) {
                    InterstitialAdManager.loadAd()
                    AdNativeManager.prepareNativeAd("app_open_ad")
                }
            }
        }
    }

    /**
     * 展示开屏原生广告
     */
    private fun showOpenAd() {
        // 显示原生广告的时候，隐藏进度文案和进度条
        hasPlayAnim = true
        // The progress text and bar are hidden while the native ad covers the screen.
        progressTips.visibility = View.GONE
        progressBar.visibility = View.GONE

        // Cleared so onBackPressed passes through while the ad is displayed.
        isBackToHome = false

        val nativeAd = AdNativeManager.getNativeAd("app_open_ad", false)

        // 展示广告
        nativeAd.let {
            // A ShowableNativeAd finishes the activity through the Runnable when it is done. Any
            // other result, including null, finishes immediately.
            if (it is ShowableNativeAd) {
                it.show(this, Runnable { finish() })
            } else {
                finish()
            }
        }


        // 预加载广告
        if (InitHelper.vpnStatus == 1
            && ConnectModel.instance().getState().isConnected()
        ) {
            // Prepares the next app-open ad only while the VPN is initialized and connected.
            AdNativeManager.prepareNativeAd("app_open_ad")
        }
    }

    private fun playAnim() {
        // The logo animation starts first and the name animation follows 800 ms later.
        hasPlayAnim = true
        logoSVGA.startAnimation()
        postDelayed(800) {
            nameSVGA.startAnimation()
        }

        // The progress bar fills from 0 to 100 over the current delay. With 2000 ms, that is about
        // 5 units per 100 ms.
        ValueAnimator.ofInt(0, 100).apply {
            duration = delay.toLong()
            addUpdateListener {
                progressBar.progress = it.animatedValue as Int
            }
            start()
        }
    }

    private fun turnToMain(autoConnect: Boolean = false) {
        // Cleared before the status check, so isColdStart reports false even when initialization
        // fails.
        coldStart = false
        // A status of 0 waits for initialization and re-runs this method on success. A status of
        // -1 fails immediately. Any other value proceeds to navigation.
        if (InitHelper.vpnStatus == 0) {
            progressTips.text = getString(R.string.splash_preparing)
            AnalyticsTracker.logEvent("vpn_init_process", "state" to "initializing")
            InitHelper.setResultCallback { success ->
                if (success) {
                    AnalyticsTracker.logEvent("vpn_init_process", "state" to "success")
                    turnToMain(autoConnect)
                } else {
                    AnalyticsTracker.logEvent("vpn_init_process", "state" to "fail")
                    showToastShort(getString(R.string.splash_failed_finish))
                    finish()
                }
            }
        } else if (InitHelper.vpnStatus == -1) {
            AnalyticsTracker.logEvent("vpn_init_process", "state" to "init_error")
            showToastShort(getString(R.string.splash_failed_finish))
            finish()
        } else {
            ConnectModel.instance().let {
                buildSignatureHashes()
                // For package "com.vpn.test", MainActivity opens only if com.flatin.vpnenter is
                // installed with a version code of at least 100. Otherwise a toast is shown, and
                // the splash still finishes at the end.
                when (packageName) {
                    "com.vpn.test" -> {
                        val installed = PackageUtils.isInstalled(this, "com.flatin.vpnenter")

                        if ( installed && PackageUtils.getVersionCode(this,"com.flatin.vpnenter") >= 100 ) {
                            val intent = Intent(this, MainActivity::class.java)
                            if (autoConnect) {
                                intent.action = "connect"
                            }
                            startActivity(intent)
                        } else {
                            showToastShort(getString(R.string.report_install_tips))
                        }
                    }

                    else -> {
                        val intent =
                            Intent(this, MainActivity::class.java)
                        if (autoConnect) {
                            // The auto-connect request travels to MainActivity as the intent
                            // action "connect".
                            intent.action = "connect"
                        }
                        startActivity(intent)
                    }
                }

                finish()
            }
        }
    }

    override fun onDestroy() {
        // Stops both SVGA animations before the view hierarchy is torn down.
        logoSVGA.stopAnimation()
        nameSVGA.stopAnimation()
        super.onDestroy()

        // If the guide flag is still set at destroy time, the user left the welcome page without
        // accepting.
        if(AppPref.needShowNewUserGuide) {
            AutoConnectStatEvents.track("auto_connect", "act" to "wel_page_home")
        }
    }

    override fun onBackPressed() {
        // Back is ignored while the splash covers a returning app, so it can't be dismissed before
        // the wait ends.
        if (!isBackToHome) {
            super.onBackPressed()
        }
        if(AppPref.needShowNewUserGuide){
            AutoConnectStatEvents.track("auto_connect","act" to "wel_page_back")
        }
    }

    companion object {
        private var coldStart = true

        fun isColdStart(): Boolean {
            return coldStart
        }

        private var hasInit = false

        /**
         * Incremented and decremented by callers. Any nonzero value blocks the return splash.
         */
        private var adLaunchCount = 0

        fun incrementAdLaunchCount() {
            adLaunchCount++
        }

        fun decrementAdLaunchCount() {
            adLaunchCount--
        }

        /**
         * A one-shot permission that launchSplashIfNeeded consumes.
         */
        private var canLaunchSplash = false

        fun setCanLaunchSplash(canLaunchSplash: Boolean) {
            Companion.canLaunchSplash = canLaunchSplash
        }

        private var isBackToHome = false

        private var lastShowAdSplash = 0L

        fun shouldShowSplashAd(activity: Activity): Boolean {
            // All of these must hold: no counted ad launch, the activity is not a splash, ad,
            // full-ad or quality dialog screen, and enough time has passed. The time threshold is
            // 1000 ms plus backDelay when backDelay exceeds 1000, otherwise plus 2000. For
            // example, backDelay 3000 gives 4000 ms and backDelay 800 gives 3000 ms.
            return adLaunchCount == 0
                    && activity !is SplashActivity
                    && activity !is AdActivity
                    && activity !is FullAdActivity
                    && activity !is VpnQualityDialogActivity
                    && (System.currentTimeMillis() - lastShowAdSplash) > (1000 + if (SplashDelayConfig.backDelay() > 1000) SplashDelayConfig.backDelay() else 2000)
        }

        fun launchSplashIfNeeded(activity: Activity, force: Boolean = false) {
            // force bypasses the flag. The flag is consumed even when the checks below reject the
            // launch.
            if ((canLaunchSplash || force)) {
                canLaunchSplash = false
                if (shouldShowSplashAd(activity)) {
                    AdManager.let {
                        // If an ad was clicked within the last 120 seconds, only this launch is
                        // skipped. lastClickTime is reset so the next eligible return can show the
                        // splash.
                        if(it.lastClickTime!=0L && System.currentTimeMillis()-it.lastClickTime<120000){
                            it.lastClickTime = 0L
                            AnalyticsTracker.logEvent("int_time_limit")
                            return@let
                        }

                        // Marks this launch as a return, so initView finishes instead of opening
                        // the main screen.
                        isBackToHome = true
                        activity.startActivity(
                            Intent(VpnApplication.getInstance(), SplashActivity::class.java)
                        )
                    }
                }
            }
        }

        /**
         * Builds the hash codes of the app's signatures, one per line.
         *
         * @return The signature hashes
         */
        fun buildSignatureHashes(): String {
            val info: PackageInfo = VpnApplication.getInstance().getPackageManager()
                .getPackageInfo(
                    VpnApplication.getInstance().getPackageName(),
                    PackageManager.GET_SIGNATURES
                )
            val builder = StringBuilder()
            // A null signatures array yields an empty string. Each hash is also written to the
            // error log under the tag "VPN".
            for (signature in info.signatures.orEmpty()) {
                builder.append(signature.hashCode()).append("\n")
            }
            Log.e("VPN", builder.toString())
            return builder.toString()
        }
    }
}
