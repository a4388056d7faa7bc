/*
 * Runs the home screen of a VPN client: it starts and stops connections, shows their progress and
 * speed, and offers a grid of apps and operation entries. Connection state reaches the screen
 * through observers of ConnectModel, and each change goes through setConnectState, which redraws
 * the screen and starts the follow-up steps. ConnectModel also calls back into fetchVpnPermission,
 * onConnectionClosed and onConnectProgress, which are registered in initData and cleared in
 * onDestroy. After a new connection, a chain of ad, speed-up, rate and lucky-wheel prompts runs,
 * each one starting the next from its close callback. Many boolean fields link these steps across
 * lifecycle callbacks.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.VpnService
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R
import com.free.vpn.shoora.VpnApplication
import com.free.vpn.shoora.main.adapter.AppListAdapter
import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface
import com.free.vpn.shoora.main.model.AppProxyModel
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.turnable.TurntableActivity
import com.free.vpn.shoora.main.utils.PackageUtils
import com.free.vpn.shoora.main.widget.AppListHeadView
import com.free.vpn.shoora.main.widget.FingerGuideAnimView
import com.free.vpn.shoora.main.widget.MainAppListItemDecoration
import com.free.vpn.shoora.main.widget.ServerSelectView
import app.sdk.biz.update.check.UpdateChecker
import app.sdk.kit.core.util.GsonUtils
import app.sdk.kit.core.util.ToastUtils
import app.vpn.common.base.view.ClickListenerWrapper
import app.vpn.common.main.ads.AdController
import app.ad.AdManager
import app.ad.AdNativeManager
import app.ad.AppStatus
import app.vpn.common.main.home.anim.view.ConnectAnimViewFactory
import app.vpn.common.main.home.dialog.ConnectAdDialog
import app.vpn.common.main.home.dialog.ConnectBoostDialog
import app.vpn.common.main.home.dialog.ConnectErrorDialog
import app.vpn.common.main.home.dialog.ConnectionClosedDialog
import app.vpn.common.main.home.dialog.ExitAdDialog
import app.vpn.common.main.home.dialog.FixConfirmDialog
import app.vpn.common.main.home.dialog.NetworkErrorDialog
import app.vpn.common.main.home.dialog.LuckyWheelGuideDialog
import app.vpn.common.main.home.dialog.RateDialog
import app.vpn.common.main.home.dialog.SpeedUpFinishDialog
import app.vpn.common.main.home.dialog.StopConfirmDialog
import app.vpn.common.main.home.dialog.VipNotEnoughDialog
import app.vpn.common.main.home.dialog.VipUseConfirmDialog
import app.vpn.common.main.home.helper.ConnectAnimHelper
import app.vpn.common.main.home.helper.ConnectConfig
import app.vpn.common.main.home.helper.ConnectTimeHelper
import app.vpn.common.main.home.helper.ConnectedAdConfig
import app.vpn.common.main.home.helper.HomeConfig
import app.vpn.common.main.home.helper.OperationHandler
import app.vpn.common.main.home.helper.RateManager
import com.free.vpn.norderel.main.utils.ServerUtils
import com.miderex.core.BaseVpnService.Companion.STOP_REASON_ANDROID_REVOKE
import com.miderex.core.BaseVpnService.Companion.STOP_REASON_CONNECTION_ABORT
import com.miderex.core.BaseVpnService.Companion.STOP_REASON_ESTABLISH_ERROR
import app.vpn.common.main.home.helper.SpeedFormatter
import app.vpn.common.main.home.helper.SpeedTestEntry
import app.vpn.common.main.home.helper.VipManager
import app.vpn.common.main.home.stat.AnalyticsTracker
import app.vpn.common.main.home.stat.AutoConnectStatEvents
import app.vpn.common.main.home.stat.ConnectStatEvents
import app.vpn.common.main.home.stat.DialogStatEvents
import app.vpn.common.main.home.stat.EventTracker
import app.vpn.common.main.home.stat.StatEvents
import app.vpn.common.main.home.stat.TemStatEvents
import app.vpn.common.main.update.UpdateDialogOptions
import app.util.AppPref
import app.util.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.jessyan.autosize.utils.AutoSizeUtils

/**
 * 主页面，应用的主入口
 */
class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * Automatic retries used since the last connect started by the user; connectServer resets it
     * unless resetRetry is false, and onConnectionClosed retries only while it is below 1.
     */
    private var retryTimes = 0
    /**
     * True while a speed-up offer is in progress; while set, showTurntableGuideIfNeed shows
     * nothing.
     */
    private var isInSpeedUpOffer = false
    /**
     * Channel handed over by ConnectModel for the VPN permission answer, kept so that
     * onActivityResult can send the user's choice to it.
     */
    private var vpnPermissionChannel: Channel<Boolean>? = null
    private val packageModel = AppProxyModel.instance()
    /**
     * Set when the user confirms a stop; setConnectState clears it on the next Unconnected state
     * and shows the connect button after a delay.
     */
    private var isClickStop = false
    /**
     * Tracks the gap between onPause and onResume; delayed ad refreshes, auto-connect and the
     * click guide check it before they run.
     */
    private var isInPause = false
    /**
     * Set by an autoconnect or speedtest deep link, so that exit() falls back to the default back
     * handling instead of backToHome.
     */
    private var isFromDeepLink = false
    /**
     * Coroutine that steps through the connecting messages every 8 seconds; step 1 or step 3 of
     * onConnectProgress cancels it.
     */
    var connectProcessJob: Job? = null
    /**
     * Countdown coroutine shown in the progress time label; each new countdown cancels the
     * previous one, so only one runs.
     */
    var connectTimeJob: Job? = null
    /**
     * Set by the speed-up interstitial callback and used on the next onResume, so the finish
     * dialog appears after the ad closes.
     */
    private var isNeedToShowSpeedUpFinishDialog = false
    /**
     * True while the startup network error dialog is open; showUpdateDialogIfNeed returns early
     * while it is set.
     */
    private var isNetworkErrorDialogShowing = false
    /**
     * The open speed-up dialog, if any, so that the "check" and "fix" intent actions can dismiss
     * it; the dialog callback sets it back to null.
     */
    private var boostConnectDialog: ConnectBoostDialog? = null
    /**
     * Set in onStop and cleared in onResume; a return to a connected screen after leaving it
     * requests a fresh native ad.
     */
    private var hasLeaveMainActivity = false
    /**
     * Reset at the start of each showConnectedAd call and set only when one of the three
     * interstitial placements is shown.
     */
    private var hasShowConnectedAdSuccess = false
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms exits.
     */
    private var pressExitTime = 0L

    /**
     * Reloads the connected native ad. It is posted on listHeadView with a delay of
     * HomeConfig.getAdRefreshInterval() seconds and removed on pause and while dialogs are open,
     * which gives a periodic refresh while the screen is visible.
     */
    private val refreshAdTask by simpleLazy {
        Runnable { showConnectedNativeAd() }
    }

    /**
     * Shows the finger guide over the connect button; setConnectState and onResume post it with a
     * delay while unconnected, and hideClickGuide removes it.
     */
    private val showClickGuideTask by simpleLazy {
        Runnable { showClickGuideIfNeed() }
    }

    /**
     * Connection state animation placed in connectAnimViewContainer; setConnectState passes it
     * state 0, 1 or 2 for Unconnected, Connecting and Connected.
     */
    private val connectStateAnimView: ConnectAnimInterface by simpleLazy {
        ConnectAnimViewFactory.create(this)
    }
    /**
     * State last applied by setConnectState, starting as Unconnected. It is assigned at the very
     * end of that method, so every comparison inside the method sees the previous state.
     */
    private var connectState: ConnectModel.State = ConnectModel.State.Unconnected

    /**
     * Drives the connecting, connected and disconnect animations inside mainLayout; onDestroy
     * releases it.
     */
    private val connectAnimHelper: ConnectAnimHelper by simpleLazy {
        val container = findViewById<FrameLayout>(R.id.mainLayout)
        ConnectAnimHelper(container)
    }

    private val appAdapter: AppListAdapter by simpleLazy {
        AppListAdapter(this)
    }

    private val listHeadView: AppListHeadView by simpleLazy {
        AppListHeadView(this)
    }

    /**
     * Wires the top bar, the connect and stop buttons and the app list, then on first start shows
     * the network error dialog if there is no network. The settings, lucky wheel and server
     * buttons refuse to open while a connection is in progress.
     */
    override fun initViews() {
        // 设置
        findViewById<ImageView>(R.id.btnSetting).setOnClickListener {
            // 如果正在连接，不响应
            if (ConnectModel.instance().getState().isConnecting()) {
                toast(getString(R.string.connecting))
                return@setOnClickListener
            }
            startActivity(Intent(this, SettingActivity::class.java))
            AnalyticsTracker.track("settings_click", "home")
        }

        // Hides the red dot on the speed test entry once it has been dismissed; the test layout's
        // click handler sets the flag to false.
        if (!AppPref.canShowSpeedTestRedDot) {
            findViewById<ImageView>(R.id.reddotIv).visibility = View.GONE
        }

        // Runs here for the initial state and again from setConnectState on every Connected or
        // Unconnected state.
        handleSpeedTestBtnConfig()

        // The analytics source tells whether the wheel was opened from the connected or the
        // unconnected home screen; "from" separates this button from the guide dialog.
        findViewById<ImageView>(R.id.btnTurntable).setOnClickListener {
            val model = ConnectModel.instance()
            if (model.getState().isConnecting()) {
                toast(getString(R.string.connecting))
                return@setOnClickListener
            }

            startActivity(Intent(this, TurntableActivity::class.java))

            AnalyticsTracker.track(
                "luckywheel_enter",
                if (model.getState().isConnected()) {
                    "home_connected"
                } else {
                    "home_unconnect"
                },
                "from" to "normal"
            )
        }

        // 选择服务器
        findViewById<ServerSelectView>(R.id.serverView).setOnClickListener {
            // 如果正在连接，不响应
            if (ConnectModel.instance().getState().isConnecting()) {
                toast(getString(R.string.connecting))
            } else {
                startActivity(Intent(this, ServerSelectActivity::class.java))
            }
            // Tracked on every click, including clicks refused while connecting.
            AnalyticsTracker.track("server_list_click", "home")
        }

        findViewById<TextView>(R.id.layoutTestTv).text =
            getString(R.string.retest)
        // The retest entry opens the network test and permanently clears the red dot.
        findViewById<FrameLayout>(R.id.layoutTest).setOnClickListener(ClickListenerWrapper.wrap {
            NetworkTestActivity.start(this)
            AppPref.canShowSpeedTestRedDot = false
            findViewById<ImageView>(R.id.reddotIv).visibility = View.GONE
            StatEvents.track("st_entrance_click", "home_connected")
        })

        // The tag "performClick" marks a click made by the "connect" intent action; it is cleared
        // and that click is not recorded as a user click. Other tag values (true/false from
        // autoConnectIfNeed) fall through to recording.
        findViewById<TextView>(R.id.btnConnect).setOnClickListener(ClickListenerWrapper.wrap {
            if (findViewById<TextView>(R.id.btnConnect).tag == "performClick") {
                findViewById<TextView>(R.id.btnConnect).tag = null
            } else {
                EventTracker.record("user_click_connect")
            }
            // Without a network no connection is tried; only the network error dialog is shown.
            if (NetworkUtils.isNetworkAvailable(this)) {
                connectServer()
            } else {
                showNetworkErrorDialog()
                TemStatEvents.track("tem_no_net_window")
            }
            AnalyticsTracker.track("connect_click", "home")
            TemStatEvents.track("tem_home_connect")
        })

        // 停止按钮
        findViewById<TextView>(R.id.btnStop).setOnClickListener(ClickListenerWrapper.wrap {
            onStopClick()
            AnalyticsTracker.track("stop_click", "home")
        })

        // 代理App列表
        initAppLayout()

        // Clears the container first, so that calling initViews again does not add the animation
        // view twice.
        findViewById<FrameLayout>(R.id.connectAnimViewContainer).removeAllViews()
        findViewById<FrameLayout>(R.id.connectAnimViewContainer).addView(connectStateAnimView)

        // The close callback clears the flag and then tries the update dialog, which was held back
        // while the network error dialog was showing.
        if (!showBlockDialogIfNeed()) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showNetworkErrorDialog {
                    isNetworkErrorDialogShowing = false
                    showUpdateDialogIfNeed()
                }
                isNetworkErrorDialogShowing = true
            }
        }
    }

    /**
     * Registers the ConnectModel callbacks on the main thread and loads the installed apps on the
     * IO dispatcher.
     */
    override fun initData() {
        lifecycleScope.launch {
            // Handles the intent that started the activity; later intents arrive through
            // onNewIntent.
            handleIntent(intent)

            ConnectModel.instance().run {
                // Routes the permission request, the connection closed reasons and the progress
                // steps from ConnectModel to this activity; onDestroy sets all three back to null.
                setFetchVpnPermission { channel ->
                    fetchVpnPermission(channel)
                }

                setOnConnectionClosed {
                    onConnectionClosed(it)
                }

                setOnConnectProgress {
                    onConnectProgress(it)
                }
            }
            AppStatus.start()
        }

        // Loads the app list off the main thread; the results arrive through the proxy app and
        // recommend app observers in initModels.
        lifecycleScope.launch(Dispatchers.IO) {
            packageModel.loadApps()
        }
    }

    /**
     * Observes the connection state, speed data, current server and app lists, each tied to this
     * activity's lifecycle.
     */
    override fun initModels() {
        // 监听连接状态
        ConnectModel.instance().getStateData().observe(this) {
            // Compared against the state before it is updated: for Connecting followed by
            // Connected, the connecting animation is finished first, then the new state is
            // applied.
            val connectedAfterConnecting = it.isConnected() && connectState.isConnecting()
            if (connectedAfterConnecting) {
                connectAnimHelper.finishConnectingAnim()
                setConnectState(it)
            } else {
                setConnectState(it)
            }

            if (it.isConnected()) {
                ConnectStatEvents.track("recv_connected_event")
            }
        }

        // 监听连接数据
        ConnectModel.instance().getConnectData().observe(this) {
            // Null values are skipped, so the speed and time labels keep their last text.
            if (it != null) {
                updateConnectData(it)
            }
        }
        // 监听当前服务器
        ConnectModel.instance().getCurrentServerData().observe(this) {
            if (it != null) {
                findViewById<ServerSelectView>(R.id.serverView).setServer(
                    it.nation ?: "",
                    ServerUtils.getFlag(it),
                    it.isPremium
                )
            }
        }

        // Null app lists are skipped, so the grid keeps its current items.
        packageModel.getProxyAppData().observe(this) {
            if (it != null) {
                updateAppInfos(it)
            }
        }

        packageModel.getRecommendAppData().observe(this) {
            if (it != null) {
                listHeadView.setRecommendApps(it)
            }
        }
    }

    /**
     * Sets up the recommend header and the five-column app grid. Items of type 1 launch the
     * installed app and type 2 open an operation entry; other types do nothing on click.
     */
    private fun initAppLayout() {
        listHeadView.setAppProxyClick {
            AppProxyActivity.start(this, "navigation_list")
            AnalyticsTracker.track("navigation_filter_click", "navigation_list")
        }

        listHeadView.setRecommendClick {
            // Type 1 is an installed app that is launched and stored as recent; type 2 is an
            // operation entry handled by OperationHandler.
            when (it.type) {
                1 -> {
                    onAppClick(it)
                    AnalyticsTracker.track(
                        "navigation_list_click",
                        "navigation_list",
                        "area" to "recommend",
                        "pkg_name" to it.packageName, "app_name" to it.appName
                    )
                }

                2 -> {
                    onOperationClick(it, "recommend")
                }
            }
        }

        // The head view is given to the adapter before the list is attached, so it is in place for
        // the first layout.
        appAdapter.setHeadView(listHeadView)

        appAdapter.setItemClick {
            if (it is PackageUtils.AppInfo) {
                when (it.type) {
                    1 -> {
                        onAppClick(it)
                        AnalyticsTracker.track(
                            "navigation_list_click",
                            "navigation_list",
                            "area" to "all_apps",
                            "pkg_name" to it.packageName, "app_name" to it.appName
                        )
                    }

                    2 -> {
                        onOperationClick(it, "all_apps")
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.appListView).apply {
            layoutManager = GridLayoutManager(this@MainActivity, 5)
            adapter = appAdapter
            addItemDecoration(MainAppListItemDecoration())
            // The list starts invisible and disabled; setConnectState enables it only while
            // connected.
            visibility = View.INVISIBLE
            isEnabled = false
        }
    }

    /**
     * Asks for confirmation before disconnecting, and holds the periodic native ad refresh back
     * while the dialog is open.
     */
    private fun onStopClick() {
        val dialog = StopConfirmDialog(this) {
            if (it) {
                hideOrShowBoostingAnim(false)
                doDisconnectAnim()
            }
            DialogStatEvents.confirm(
                "stop_dialog",
                "stop_confirm",
                if (it) {
                    "yes"
                } else {
                    "no"
                },
                "free_server_recommend"
            )
        }
        // The refresh is posted again on close unless the activity is destroyed or paused, in
        // which case onResume posts it instead.
        dialog.setOnCloseAction {
            if (!isDestroyed && !isInPause) {
                listHeadView.postDelayed(refreshAdTask, HomeConfig.getAdRefreshInterval() * 1000L)
            }
        }
        dialog.show()
        // Removed right after show, so no ad refresh fires behind the dialog.
        listHeadView.removeCallbacks(refreshAdTask)
        DialogStatEvents.show("stop_dialog", "home")
    }

    /**
     * 显示连接插屏广告
     */
    private fun showConnectedAd() {
        // Shows the first ready interstitial among connect_1_int, connect_2_int and connect_3_int,
        // in that order, and does nothing while the app is in the background.
        TemStatEvents.track("tem_int_do_show")
        hasShowConnectedAdSuccess = false
        // Showing an interstitial from the background is not attempted; the failure is only logged
        // for analytics.
        if (!AppStatus.isForeground()) {
            TemStatEvents.track("tem_int_show_failed_background")
            AnalyticsTracker.track("connect_ad_background_fail", "")
            return
        }

        // At most one placement is shown per call; the else-if order gives connect_1_int priority.
        if (AdManager.isPlacementReady("connect_1_int")) {
            hasShowConnectedAdSuccess = true
            info("show connect finish after ad")
            TemStatEvents.track("tem_int_show_after_suc")
            TemStatEvents.track("tem_int_show_suc")
            AdManager.showInterstitialAd("connect_1_int")
        } else if (AdManager.isPlacementReady("connect_2_int")) {
            hasShowConnectedAdSuccess = true
            info("show connect finish ad")
            TemStatEvents.track("tem_int_show_not_after_suc")
            TemStatEvents.track("tem_int_show_suc")
            AdManager.showInterstitialAd("connect_2_int")
        } else if (AdManager.isPlacementReady("connect_3_int")) {
            hasShowConnectedAdSuccess = true
            info("show connect finish ad")
            TemStatEvents.track("tem_int_show_after_3_suc")
            TemStatEvents.track("tem_int_show_suc")
            AdManager.showInterstitialAd("connect_3_int")
        }
        // The flag is true here only if one of the three branches above ran.
        if (hasShowConnectedAdSuccess) {
            EventTracker.record("showed_connected_ad")
        }
    }

    /**
     * 在列表头部显示连接后的原生广告
     */
    private fun showConnectedNativeAd() {
        // Loads a native ad for the list header and schedules the next refresh, forming a loop
        // that repeats while the screen is connected, visible and alive.
        if (isDestroyed) return
        if (!ConnectModel.instance().getState().isConnected()) return

        // Drops any refresh already queued, so that calls from several places do not stack up
        // refresh loops.
        listHeadView.removeCallbacks(refreshAdTask)

        AdController.getConnectedNativePlacement { success, placementId ->
            AdController.log("$success   $placementId")
            // If no placement id is returned, the fixed placement connect_1_nat is requested
            // instead.
            AdNativeManager.requestNativeAd(if (success) placementId else "connect_1_nat") { loaded, ad ->
                lifecycleScope.launch {
                    listHeadView.showNativeAd(ad, !loaded)
                    // The next refresh is scheduled only while the activity is alive and not
                    // paused; onResume starts the loop again after a pause.
                    if (!isDestroyed && !isInPause) {
                        listHeadView.postDelayed(
                            refreshAdTask,
                            HomeConfig.getAdRefreshInterval() * 1000L
                        )
                    }
                }
            }
        }
    }

    /**
     * 显示加速弹窗
     */
    private fun handleSpeedUpOffer() {
        // Decides whether the speed-up offer is shown for this connection. When the feature is
        // off, the chain continues with the rate dialog; the other early returns end the chain.
        if (!AdController.isSpeedUpOfferEnabled()) {
            showRateDialogIfNeed()
            return
        }

        val offer = ConnectConfig.getSpeedUpOffer()

        // A status of 0 turns the offer off for this connection.
        if (offer.status == 0) {
            return
        }

        if (AdManager.isAdRemoved()) {
            return
        }
        // Negative intervals are treated as 0, which means the offer is shown on every connection.
        if (offer.interval < 0) {
            offer.interval = 0
        }
        // With interval n, the offer shows only when vpnConnectTimes % (n + 1) equals 1. For n = 2
        // that is connections 1, 4, 7 and so on; for connection 3, 3 % 3 - 1 = -1, so the method
        // returns.
        if (offer.interval != 0 && AppPref.vpnConnectTimes % (offer.interval + 1) - 1 != 0) {
            return
        }

        // Chooses which servers get the offer. With no current server, the "vip", "normal" and
        // default cases give false, because null is compared with true or false.
        val match = when (offer.serverType) {
            "vip" -> {
                ConnectModel.instance().getCurrentServer()?.isPremium == true
            }
            "normal" -> {
                ConnectModel.instance().getCurrentServer()?.isPremium == false
            }
            "normal,vip" -> {
                true
            }
            else -> {
                // Any other serverType, including an empty one, behaves like "normal".
                ConnectModel.instance().getCurrentServer()?.isPremium == false
            }
        }

        // The flag is cleared when the server does not match, so the lucky wheel guide is not
        // blocked.
        if (!match) {
            isInSpeedUpOffer = false
            return
        }

        isInSpeedUpOffer = true

        // Accepting shows the speed-up interstitial, and its callback asks onResume to show the
        // finish dialog; declining continues with the rate dialog.
        boostConnectDialog = ConnectBoostDialog(this) {
            if (it) {
                AdManager.showInterstitialAdWithCallback(
                    this@MainActivity,
                    AdController.getSpeedUpPlacement(),
                ) {
                    isNeedToShowSpeedUpFinishDialog = true
                }
            } else {
                // Declining ends the offer, so the rate and wheel prompts may show.
                isInSpeedUpOffer = false
                showRateDialogIfNeed()
            }
            // The ad refresh that was held back below is started again once the dialog has closed.
            if (!isDestroyed && !isInPause) {
                listHeadView.postDelayed(refreshAdTask, HomeConfig.getAdRefreshInterval() * 1000L)
            }
            DialogStatEvents.confirm(
                "speedoffer_dialog_show", "speedoffer_dialog_confirm", if (it) {
                    "ok"
                } else {
                    "cancel"
                }
            )
            // Cleared so that the intent actions do not dismiss a dialog that has already closed.
            boostConnectDialog = null
        }
        boostConnectDialog?.show()
        listHeadView.removeCallbacks(refreshAdTask)
        DialogStatEvents.show("speedoffer_dialog_show", "home")
    }

    /**
     * Runs from onResume and shows the speed-up finish dialog once per accepted offer; closing it
     * ends the offer and starts the boosting animation.
     */
    private fun showSpeedUpFinishDialogIfNeed() {
        if (!isNeedToShowSpeedUpFinishDialog) {
            return
        }

        // Cleared before showing, so a later resume does not show the dialog a second time.
        isNeedToShowSpeedUpFinishDialog = false
        SpeedUpFinishDialog(this) {
            isInSpeedUpOffer = false
            hideOrShowBoostingAnim(true)
        }.show()
    }

    /**
     * Shows the rate dialog when RateManager allows it; in both cases the next step is the lucky
     * wheel guide.
     */
    private fun showRateDialogIfNeed() {
        if (RateManager.shouldShowRate(this)) {
            val rateDialog = RateDialog(this) {
                showTurntableGuideIfNeed()
            }
            rateDialog.show()

            DialogStatEvents.show("rating_dialog_show", "home")
        } else {
            showTurntableGuideIfNeed()
        }
    }

    /**
     * Points at the lucky wheel button with a guide dialog. It runs only outside a speed-up offer,
     * while connected, when the guide has not been shown before and after enough app launches.
     */
    private fun showTurntableGuideIfNeed() {
        // The guide is disabled only for the listed names. "norderel" is not among them.
        val isDisable = arrayOf(
            "storm", "nova", "paperplane",
            "orion", "safe", "star", "newstar"
        ).contains(
            "norderel"
        )
        // The guide waits for the speed-up flow to end, so two prompts are not shown together.
        if (isInSpeedUpOffer || isDisable) {
            return
        }
        if (AppPref.hasShowTurntableGuide) {
            return
        }
        // For example, if the config says 3, the guide appears from the third launch counted in
        // AppPref.enterAppTimes.
        if (AppPref.enterAppTimes < HomeConfig.getTurntableGuideLaunchCount()) {
            return
        }

        if (!ConnectModel.instance().getState().isConnected()) {
            return
        }

        // Posted to the button, so getLocationOnScreen reads its position after layout; the dialog
        // uses these screen coordinates to place its pointer.
        findViewById<ImageView>(R.id.btnTurntable).post {
            val positions = IntArray(2)
            findViewById<ImageView>(R.id.btnTurntable).getLocationOnScreen(positions)

            val dialog = LuckyWheelGuideDialog(this, positions) { type ->
                startActivity(Intent(this, TurntableActivity::class.java))
                AnalyticsTracker.track(
                    "luckywheel_enter",
                    if (ConnectModel.instance().getState().isConnected()) {
                        "home_connected"
                    } else {
                        "home_unconnect"
                    },
                    "from" to "guide"
                )
            }
            dialog.show()
            AnalyticsTracker.trackShow("luckywheel_guide")
        }
    }

    /**
     * 隐藏或者显示请求加速动画
     */
    private fun hideOrShowBoostingAnim(show: Boolean) {
        // True starts and shows the boosting animation and false stops and hides it. Nothing changes
        // if the view has no drawable, and any other drawable type fails the cast.
        val drawable = findViewById<ImageView>(R.id.boostingIv).drawable
        if (drawable != null) {
            drawable as AnimationDrawable
            if (show) {
                drawable.start()
                findViewById<ImageView>(R.id.boostingIv).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.uploadIv).setImageResource(R.drawable.ic_upload_boost)
                findViewById<ImageView>(R.id.downloadIv).setImageResource(R.drawable.ic_download_boost)
            } else {
                drawable.stop()
                findViewById<ImageView>(R.id.boostingIv).visibility = View.GONE
                findViewById<ImageView>(R.id.uploadIv).setImageResource(R.drawable.ic_upload_normal)
                findViewById<ImageView>(R.id.downloadIv).setImageResource(R.drawable.ic_download_normal)
            }
        }
    }

    /**
     * Sets up the top speed test or operation entry from SpeedTestEntry's config. It is hidden
     * while unconnected when the entry is limited to connected states, and hidden when the switch
     * is off.
     */
    private fun handleSpeedTestBtnConfig() {
        val data = SpeedTestEntry.getMainTopInfo()

        // This check runs before the switch check, so an entry limited to connected states stays
        // hidden while unconnected even when it is switched on.
        if (data.availableInConnected && !ConnectModel.instance().getState().isConnected()) {
            findViewById<ImageView>(R.id.btnSpeedTest).visibility = View.GONE
            return
        }
        if (data.isSwitchOn) {
            findViewById<ImageView>(R.id.btnSpeedTest).visibility = View.VISIBLE
            // For the speedtest type the image from the layout is kept; other types load the
            // configured icon with Glide.
            if (data.openType != "speedtest") {
                Glide.with(this)
                    .load(data.operation.icon)
                    .into(findViewById<ImageView>(R.id.btnSpeedTest))
            }
            // The listener is set each time this runs, so the click always uses the latest config
            // data.
            findViewById<ImageView>(R.id.btnSpeedTest).setOnClickListener(ClickListenerWrapper.wrap {
                if (ConnectModel.instance().getState().isConnecting()) {
                    toast(getString(R.string.connecting))
                    return@wrap
                }

                // The operation data plus the switch, open type and connected flag are serialized
                // to JSON on the IO dispatcher and sent as one status string.
                lifecycleScope.launch(Dispatchers.IO) {
                    val jsonObject = GsonUtils.gson.toJsonTree(data.operation).asJsonObject
                    jsonObject.addProperty("switch", data.isSwitchOn)
                    jsonObject.addProperty("open_type", data.openType)
                    jsonObject.addProperty("available_in_connected", data.availableInConnected)
                    val status = jsonObject.toString()
                    TemStatEvents.track("deri_status_entrance_click", "status" to status)
                }

                if (data.openType == "speedtest") {
                    NetworkTestActivity.start(this)
                } else {
                    OperationHandler.open(this, data.operation, "main_top")
                }
            })
            // Reports that the entry was shown, on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) {
                SpeedTestEntry.showEntry(data)
            }
        } else {
            findViewById<ImageView>(R.id.btnSpeedTest).visibility = View.GONE
        }
    }

    /**
     * Launches the app and moves it to the recent list.
     */
    private fun onAppClick(item: PackageUtils.AppInfo) {
        PackageUtils.launchApp(this, item.packageName)
        packageModel.addRecentApp(item.packageName)
    }

    /**
     * The operation click is recorded on the IO dispatcher, after OperationHandler has been asked
     * to open it.
     */
    private fun onOperationClick(item: PackageUtils.AppInfo, from: String) {
        OperationHandler.openApp(this, item, from)
        lifecycleScope.launch(Dispatchers.IO) {
            packageModel.recordOperation(item)
        }
    }

    /**
     * Applies a connection state to the whole screen. It compares newState with the previous
     * connectState to run one-off work only on real changes, and for a new Connected state it
     * starts the native ad, the connected animation and the ad and speed-up chain. connectState
     * must stay the old value until the last line.
     */
    private fun setConnectState(newState: ConnectModel.State) {
        val oldState = connectState
        info("setConnectState: $newState $oldState")
        findViewById<LinearLayout>(R.id.layoutConnectButton).visibility =
            visibility(newState.isConnected())
        findViewById<LinearLayout>(R.id.layoutSpeed).visibility = visibility(newState.isConnected())
        findViewById<TextView>(R.id.textConnectTime).visibility = visibility(newState.isConnected())
        findViewById<View>(R.id.viewDivider).visibility = visibility(newState.isConnected())
        findViewById<ImageView>(R.id.imageConnectedBg).visibility = visibility(newState.isConnected())
        if (!newState.isConnected()) {
            hideOrShowBoostingAnim(false)
        }
        // The list is hidden on every call; only a repeated Connected state makes it visible again
        // inside this method.
        findViewById<RecyclerView>(R.id.appListView).visibility = View.INVISIBLE
        findViewById<RecyclerView>(R.id.appListView).isEnabled = newState.isConnected()
        // After a stop chosen by the user, the connect button comes back after a delay instead of
        // at once.
        if (isClickStop && newState.isUnconnected()) {
            isClickStop = false
            postDelayed(1200) {
                findViewById<TextView>(R.id.btnConnect).visibility = visibility(true)
            }
        } else if (oldState != newState) {
            // For other changes the connect button is visible only while unconnected; a repeated
            // identical state leaves it untouched.
            findViewById<TextView>(R.id.btnConnect).visibility = visibility(newState.isUnconnected())
        }
        // The progress area shows for both Connecting and Connected, and only while it is visible
        // does updateConnectProgressTips write text.
        findViewById<FrameLayout>(R.id.connectProgressLayout).visibility =
            visibility(!newState.isUnconnected())
        connectStateAnimView.setConnectState(
            when (newState) {
                ConnectModel.State.Unconnected -> {
                    0
                }
                ConnectModel.State.Connecting -> {
                    1
                }
                ConnectModel.State.Connected -> {
                    2
                }
            }
        )

        // Every Connecting state restarts at progress step 1, which cancels any running step
        // coroutine and starts a 10-step countdown after 3 seconds.
        if (newState.isConnecting()) {
            onConnectProgress(1)
        }

        // While unconnected, any pending click guide is replaced by one delayed by
        // HomeConfig.getClickGuideDelay() seconds.
        if (newState.isUnconnected()) {
            listHeadView.removeCallbacks(showClickGuideTask)
            listHeadView.postDelayed(showClickGuideTask, HomeConfig.getClickGuideDelay() * 1000L)
        } else {
            hideClickGuide()
        }

        // The connecting animations start only when the state changes to Connecting; any other
        // call stops them.
        if (newState != oldState && newState.isConnecting()) {
            findViewById<RecyclerView>(R.id.appListView).scrollToPosition(0)
            connectStateAnimView.startConnectingAnim()
            connectAnimHelper.startConnectingAnim()
        } else {
            connectStateAnimView.stopConnectingAnim()
            connectAnimHelper.stopConnectingAnim()
        }

        if (newState.isConnected()) {
            connectStateAnimView.showConnected()
            connectAnimHelper.showConnected()
        } else {
            // The server progress is reset only on a real change, so repeated Unconnected states
            // do not touch it.
            if (newState != oldState) {
                findViewById<ServerSelectView>(R.id.serverView).setProgress(0f)
            }

            // Puts the animation container back to scale 1 and no offset, undoing what the
            // connected animation had changed.
            connectAnimHelper.reset()
            findViewById<FrameLayout>(R.id.connectAnimViewContainer).translationX = 0f
            findViewById<FrameLayout>(R.id.connectAnimViewContainer).translationY = 0f
            findViewById<FrameLayout>(R.id.connectAnimViewContainer).scaleX = 1f
            findViewById<FrameLayout>(R.id.connectAnimViewContainer).scaleY = 1f
            connectStateAnimView.showUnconnected()
        }

        // Only a new Connected state runs the ad, the animation and the prompt chain; a repeated
        // Connected state only shows the list again.
        if (newState != oldState && newState.isConnected()) {
            log("start connected anim")
            showConnectedNativeAd()
            connectAnimHelper.playConnectedAnim {
            }

            // The chain is: optional connect ad dialog, then the connect interstitial, then the
            // speed-up offer after a 500 delay, which in turn leads on to the rate and wheel
            // prompts.
            showConnectedAdDialogIfNeed {
                showConnectedAd()
                postDelayed(500L) {
                    handleSpeedUpOffer()
                }
            }
            AnalyticsTracker.trackShow("navigation_bar")
        } else if (newState.isConnected()) {
            ConnectStatEvents.track("not_show_when_show", "position" to "2")
            findViewById<RecyclerView>(R.id.appListView).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.appListView).translationY = 0f
        }

        // The Connecting state is skipped here, so the entry keeps the state it had before the
        // connection started.
        if (newState.isConnected() || newState.isUnconnected()) {
            handleSpeedTestBtnConfig()
        }

        // Preloads the home and test interstitials and two native ads once connected.
        if (newState.isConnected()) {
            val keys = mutableListOf("home_int", "test_int")
            AdController.reload()
            AdManager.loadInterstitialAds(keys)
            AdNativeManager.prepareNativeAd("home_nat")
            AdNativeManager.prepareNativeAd("app_open_ad")
            AppStatus.setConnected(true)
        }

        // Must be the last step, because every comparison above depends on the previous value.
        connectState = newState
    }

    /**
     * Used by the retry button of the error dialogs: it connects again when a network is available
     * and otherwise shows the network error dialog.
     */
    private fun doReconnectAfterError() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            connectServer()
        } else {
            showNetworkErrorDialog()
        }
    }

    /**
     * Called after the network test returns result 2; without a network the connection is stopped
     * instead.
     */
    private fun doFixConnection() {
        info("doFixConnection")
        if (NetworkUtils.isNetworkAvailable(this)) {
            ConnectModel.instance().fixConnection()
        } else {
            ConnectModel.instance().stopConnection()
            showNetworkErrorDialog()
        }
    }

    /**
     * Stops the connection and plays the disconnect animation; the header ad is cleared when the
     * animation ends.
     */
    private fun doDisconnectAnim() {
        updateConnectProgressTips(getString(R.string.connection_bd10), "")
        // The Unconnected state that follows is recognized as a stop chosen by the user;
        // setConnectState then shows the connect button after a delay.
        isClickStop = true
        ConnectModel.instance().stopConnection()

        // autoConnectIfNeed returns early while ConnectTimeHelper is disabled, so a manual stop
        // prevents the next auto-connect countdown.
        ConnectTimeHelper.setEnabled(false)
        connectAnimHelper.playDisconnectAnim {
            listHeadView.showNativeAd(null, false)
        }
    }

    /**
     * 更新连接速度和各项数据
     */
    private fun updateConnectData(speedData: ConnectModel.SpeedData) {
        // Speed and duration text come from SpeedFormatter; the values are shown as received.
        findViewById<TextView>(R.id.textUploadSpeed).text = SpeedFormatter.formatSpeed(speedData.upload)
        findViewById<TextView>(R.id.textDownloadSpeed).text = SpeedFormatter.formatSpeed(speedData.download)
        val connectTime = SpeedFormatter.formatDuration(speedData.duration)
        findViewById<TextView>(R.id.textConnectTime).text = connectTime
    }

    /**
     * 更新连接进度文案
     */
    fun onConnectProgress(step: Int) {
        // Shows connection progress by step: 1 prepares, 2 runs the timed sequence of messages, 3
        // reports success. Other step values are ignored.
        if (isFinishing) return
        when (step) {
            1 -> {
                // Step 1 cancels an earlier step sequence before reporting state p0 and starting a
                // 10-step countdown after 3 seconds.
                connectProcessJob?.cancel()
                ConnectModel.instance().setConnectProcessState("p0")
                updateConnectProgressTips(resources.getString(R.string.prepare_to_connect))
                updateConnectRemainTime(3000, 10)
            }
            2 -> {
                // Each loop pass sets one message and a countdown, then waits 8 seconds. A
                // 3-second wait plus 5 one-second ticks fills that 8-second slot. The loop ends
                // only when the job is cancelled.
                connectProcessJob = lifecycleScope.launch {
                    var index = 0
                    while (isActive) {
                        when (index) {
                            0 -> {
                                ConnectModel.instance().setConnectProcessState("p1")
                                updateConnectRemainTime(3_000, 5)
                                updateConnectProgressTips(getString(R.string.start_connection_0))
                            }
                            1 -> {
                                ConnectModel.instance().setConnectProcessState("p2")
                                updateConnectRemainTime(3_000, 5)
                                updateConnectProgressTips(getString(R.string.connection_dns10))
                            }
                            2 -> {
                                ConnectModel.instance().setConnectProcessState("p3")
                                updateConnectRemainTime(3_000, 5)
                                updateConnectProgressTips(getString(R.string.reconnect_setting))
                            }
                            3 -> {
                                ConnectModel.instance().setConnectProcessState("p4")
                                // Connections up to and including the first use the first-connect
                                // timeout; later ones use the normal timeout.
                                var connectTimeout = if (AppPref.vpnConnectTimes <= 1) {
                                    ConnectConfig.getFirstConnectTimeout()
                                } else {
                                    ConnectConfig.getConnectTimeout()
                                }
                                // Subtracts 28 from the timeout. A timeout of 40 gives a 12-step
                                // countdown; values of 28 or less skip the countdown and show the
                                // restore text after 3 seconds.
                                connectTimeout -= 20 + 8
                                updateConnectRemainTime(3_000, connectTimeout)
                                updateConnectProgressTips(getString(R.string.connection_t10))
                            }
                            else -> {
                                // From the fifth pass on, the last message is set again every 8
                                // seconds, with no new countdown.
                                updateConnectProgressTips(getString(R.string.connection_t10))
                            }
                        }

                        delay(8_000L)

                        index += 1
                    }
                }
            }
            // Success stops both the countdown and the message sequence before showing the success
            // text.
            3 -> {
                connectTimeJob?.cancel()
                connectProcessJob?.cancel()
                ConnectModel.instance().setConnectProcessState("p5")
                updateConnectProgressTips(
                    getString(R.string.connection_success),
                    getString(R.string.connect_success_tips)
                )
            }
        }
    }

    /**
     * 连接关闭
     *
     * error: 3, 服务器建立连接出错
     * error: 4, 权限被撤销
     * error: 5, 连接中断
     */
    fun onConnectionClosed(error: Int) {
        // Reacts to a closed connection by its reason code: 123 offers to reconnect, and the three
        // service reasons get one automatic retry and after that an error dialog.
        if (isFinishing) return

        // Code 123 shows the closed dialog, whose action reconnects, and plays the failure
        // animation; no retry or error report follows.
        if (error == 123) {
            ConnectionClosedDialog(this) {
                connectServer()
            }.show()
            connectStateAnimView.playFailedAnim {
            }
            return
        }

        lifecycleScope.launch {
            // Only the first failure since the user's last connect is retried, because
            // connectServer(false, true) keeps retryTimes at 1. The second failure falls through
            // to the dialogs below.
            if (retryTimes < 1 && error in listOf(STOP_REASON_CONNECTION_ABORT, STOP_REASON_ANDROID_REVOKE, STOP_REASON_ESTABLISH_ERROR)) {
                hideClickGuide()

                findViewById<TextView>(R.id.btnConnect).visibility = View.GONE
                findViewById<FrameLayout>(R.id.connectProgressLayout).visibility = View.VISIBLE
                updateConnectProgressTips(
                    "Oops! Server Missing…",
                    "Restarting server searching immediately!"
                )

                // Waits 1.5 seconds so the message can be read before the retry starts.
                delay(1500)

                // Counted before connecting, so a failure during the retry already sees retryTimes
                // at 1.
                retryTimes += 1
                connectServer(false, true)

                AutoConnectStatEvents.track("auto_reconnect", "act" to "auto_rec_trigger")
                return@launch
            }

            log("onConnectionClosed: $error")

            // Abort and revoke share the "connection failed" dialog; establish errors get the
            // "server unavailable" dialog. Button 0 reconnects.
            if (error == STOP_REASON_CONNECTION_ABORT || error == STOP_REASON_ANDROID_REVOKE) {
                ConnectErrorDialog(this@MainActivity,
                    getString(R.string.connection_failed), getString(R.string.connection_failed_tip) ) {
                    if (it == 0) {
                        doReconnectAfterError()
                    }
                }.show()
            }

            if (error == STOP_REASON_ESTABLISH_ERROR) {
                ConnectErrorDialog(this@MainActivity,
                    getString(R.string.server_unavailable), getString(R.string.server_unavailable_tip) ) {
                    if (it == 0) {
                        doReconnectAfterError()
                    }
                }.show()
            }

            // Other codes map to "" and are not reported.
            val reason = when (error) {
                STOP_REASON_ESTABLISH_ERROR -> "server_establish_error"
                STOP_REASON_ANDROID_REVOKE -> "revoke"
                STOP_REASON_CONNECTION_ABORT -> "connect_abort"
                else -> ""
            }
            if (reason.isNotEmpty()) {
                DialogStatEvents.show("connection_error", "home", reason)
            }
        }
    }

    /**
     * 更新状态文案
     */
    private fun updateConnectProgressTips(
        title: String?,
        desc: String? = resources.getString(R.string.prepare_to_connect_tips),
        time: Int? = null
    ) {
        // Writes only while the progress area is visible. A null title or desc keeps the current
        // text; a null time hides the time label, -1 shows the restore text, and any other value
        // shows "about Ns".
        if (findViewById<FrameLayout>(R.id.connectProgressLayout).visibility == View.VISIBLE) {
            if (title != null) {
                findViewById<TextView>(R.id.connectProgressTitle).text = title
            }
            if (desc != null) {
                findViewById<TextView>(R.id.connectProgressDesc).text = desc
            }

            // Calls that pass only a title therefore also hide the countdown label and reset the
            // description to the default text.
            if (time == null) {
                findViewById<TextView>(R.id.connectProgressTime).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.connectProgressTime).visibility = View.VISIBLE
                findViewById<TextView>(R.id.connectProgressTime).text = if (time == -1) {
                    getString(R.string.restore)
                } else {
                    getString(R.string.about_s, "${time}s")
                }
            }
        }
    }

    /**
     * After delayMillis, counts time down to 1 at about one step per second, then shows the
     * restore text. For (3000, 5) the label reads 5s at 3 s and 1s at about 7 s, then restore at
     * about 8 s.
     */
    private fun updateConnectRemainTime(delayMillis: Long, time: Int) {
        // Cancelling first keeps two countdowns from writing to the same label.
        connectTimeJob?.cancel()
        connectTimeJob = lifecycleScope.launch(Dispatchers.Main) {
            delay(delayMillis)
            var n = time
            // A time of 0 or less skips the loop and goes straight to the restore text.
            while (n >= 1) {
                updateConnectProgressTips(null, null, n)
                delay(999L)
                n--
            }
            updateConnectProgressTips(null, null, -1)
        }
    }

    /**
     * 更新App代理列表
     */
    private fun updateAppInfos(apps: List<PackageUtils.AppInfo>) {
        // Wraps each app in an adapter item and sorts by type; the sort is stable, so items of the
        // same type keep their loaded order, and type 1 apps come before type 2 operations.
        info("add app infos ${apps.size}")
        val sortedApps = apps.map {
            AppListAdapter.Item(it.type, it.appName, it.icon, it)
        }.sortedWith(compareBy { it.type })
        appAdapter.setData(sortedApps)
        appAdapter.notifyDataSetChanged()
    }

    /**
     * Leaves the screen. After a deep link the default back handling is used; otherwise backToHome
     * is called. Either way the user exit is recorded in AppStatus.
     */
    private fun exit() {
        if (isFromDeepLink) {
            super.onBackPressed()
        } else {
            backToHome()
        }
        AppStatus.setUserExit(true)
    }

    /**
     * Back is ignored while connecting. If a home native ad is loaded, the exit ad dialog opens,
     * and both its action and its close exit; otherwise two presses within 2000 ms are needed.
     */
    override fun onBackPressed() {
        // 如果正在连接，不响应
        if (ConnectModel.instance().getState().isConnecting()) {
            return
        }
        val adModel = AdNativeManager.getNativeAd("home_nat")
        if (adModel != null) {
            val dialog = ExitAdDialog(this, adModel) {
                exit()
            }
            dialog.setOnCloseAction {
                exit()
            }
            dialog.show()
        } else if (System.currentTimeMillis() - pressExitTime < 2000) {
            exit()
        } else {
            pressExitTime = System.currentTimeMillis()
            ToastUtils.show(this, getString(R.string.press_exit_tips))
        }
    }

    /**
     * 申请VPN权限
     */
    fun fetchVpnPermission(channel: Channel<Boolean>?) {
        // Asks Android for VPN permission and answers through the channel. VpnService.prepare
        // returns null when permission is already granted, so true is sent at once; otherwise the
        // system dialog opens and onActivityResult (code 1002) sends the answer.
        if (isFinishing) return
        log("fetchVpnPermission")
        // Stored before any return below, so onActivityResult can answer this request.
        vpnPermissionChannel = channel
        var error = false
        var intent: Intent? = null
        try {
            intent = VpnService.prepare(applicationContext)
        } catch (e: Exception) {
            logException("fetchVpnPermission error", e)
            // A failing prepare is tried once more; a second failure answers false.
            try {
                intent = VpnService.prepare(applicationContext)
            } catch (e: Exception) {
                logException("fetchVpnPermission try again error", e)
                error = true
            }
        }
        if (error) {
            channel?.offer(false)
        } else {
            if (intent == null) {
                channel?.offer(true)
            } else {
                // A device without a handler for the permission intent answers false instead of
                // crashing.
                try {
                    info("start request permission")
                    startActivityForResult(intent, 1002)
                    DialogStatEvents.show("vpn_auth_dialog_show", "home")
                } catch (e: ActivityNotFoundException) {
                    logException(TAG, e)
                    channel?.offer(false)
                }
            }
        }
    }

    /**
     * Starts a 3-second auto-connect countdown on the connect button when unconnected, if
     * ConnectTimeHelper allows it, after its delay. The button tag is true while a countdown runs,
     * which blocks a second one.
     */
    private fun autoConnectIfNeed() {
        if (ConnectModel.instance().getState().isUnconnected()) {
            // A running countdown, or a paused screen, stops a new one from starting.
            if (findViewById<TextView>(R.id.btnConnect).tag == true || isInPause) {
                return
            }
            lifecycleScope.launch(Dispatchers.Main) {
                if (!ConnectTimeHelper.isEnabled()) {
                    return@launch
                }
                // Network, state and pause are checked again after the delay, because any of them
                // may have changed while waiting.
                delay(ConnectTimeHelper.getDelay())
                if (!NetworkUtils.isNetworkAvailable(VpnApplication.getInstance())) {
                    return@launch
                }
                if (!ConnectModel.instance().getState().isUnconnected()) {
                    return@launch
                }
                if (isInPause) {
                    return@launch
                }
                // Marks the countdown as running before its first step, so a resume during the
                // countdown does not start a second one.
                findViewById<TextView>(R.id.btnConnect).tag = true

                AutoConnectStatEvents.track("auto_connect", "act" to "auto_c_timer_trigger")

                // Shows 3s, 2s and 1s, one second apart, then brings the normal button text back.
                listOf(3, 2, 1).forEach {
                    findViewById<TextView>(R.id.btnConnect).text = getString(R.string.auto_connect_time, "${it}s")
                    delay(1000L)
                }
                findViewById<TextView>(R.id.btnConnect).text = resources.getString(R.string.to_connect)

                // The same three conditions are checked again, because the user may have
                // connected, left or lost the network during the countdown.
                if (isInPause ||
                    !NetworkUtils.isNetworkAvailable(VpnApplication.getInstance()) ||
                    !ConnectModel.instance().getState().isUnconnected()) {
                    // The countdown is over, so a later resume may start another.
                    findViewById<TextView>(R.id.btnConnect).tag = false
                    return@launch
                }
                connectServer()

                findViewById<TextView>(R.id.btnConnect).tag = false
                // Called only after an automatic connect has started.
                ConnectTimeHelper.start()

                AutoConnectStatEvents.track("auto_connect", "act" to "auto_c_start")
            }
        }
    }

    /**
     * Code 1023 is the network test result, where extra 2 asks ConnectModel.fixConnection to run;
     * code 1002 is the VPN permission answer, sent to the stored channel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1023) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra reads as 1, so nothing happens unless the test returns 2.
                val extra = data?.getIntExtra("EXTRA_RESULT", 1)
                if (extra == 2) {
                    info("do fix after test")
                    doFixConnection()
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                info("onActivityResult : $requestCode")
                vpnPermissionChannel?.offer(true)
                DialogStatEvents.confirm("vpn_auth_dialog_show",
                    "vpn_auth_confirm", "yes")
            } else {
                log("Failed to start AppVpnService")
                vpnPermissionChannel?.offer(false)
                DialogStatEvents.confirm("vpn_auth_dialog_show",
                    "vpn_auth_confirm", "no")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Intents that arrive while the activity exists also go through handleIntent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Stops the ad refresh loop and the click guide while the screen is not in front.
     */
    override fun onPause() {
        super.onPause()
        // Delayed tasks that fire after this point see the flag and do not post further work.
        isInPause = true
        listHeadView.removeCallbacks(refreshAdTask)
        hideClickGuide()
    }

    /**
     * Restarts what onPause stopped, runs auto-connect and the pending dialogs, and schedules the
     * click guide while unconnected.
     */
    override fun onResume() {
        // The ad refresh is posted again only when returning from a pause, not on the first
        // resume, where setConnectState starts it.
        if (isInPause) {
            listHeadView.postDelayed(refreshAdTask, HomeConfig.getAdRefreshInterval() * 1000L)
        }
        isInPause = false
        // A failure in super.onResume is only logged, so the rest of this method still runs.
        try {
            super.onResume()

            lifecycleScope.launch(Dispatchers.IO) {
                AdManager.onResumed()
            }
        } catch (e: Throwable) {
            log(e)
        }
        // isInPause is already false here, so the auto-connect check can go ahead.
        autoConnectIfNeed()
        showSpeedUpFinishDialogIfNeed()

        showUpdateDialogIfNeed()

        val model = ConnectModel.instance()
        if (model.getState().isConnected()) {
            // After the activity was stopped, a connected screen asks for a new native ad at once.
            if (hasLeaveMainActivity) {
                showConnectedNativeAd()
            }
            // When ads are removed, the header ad is cleared.
            if (AdManager.isAdRemoved()) {
                listHeadView.showNativeAd(null, false)
            }
        }
        // Cleared every time, so only the next stop triggers a reload again.
        hasLeaveMainActivity = false

        if (model.getState().isUnconnected()) {
            listHeadView.removeCallbacks(showClickGuideTask)
            // On the first launch the click guide appears at once; later launches wait for the
            // configured delay.
            if (AppPref.enterAppTimes <= 1) {
                showClickGuideIfNeed()
            } else {
                listHeadView.postDelayed(showClickGuideTask, HomeConfig.getClickGuideDelay() * 1000L)
            }
        }
    }

    /**
     * Starts the finger guide animation with a 10 dp offset and a 2500 ms period, then shows its
     * layout.
     */
    private fun showClickGuideIfNeed() {
        findViewById<FingerGuideAnimView>(R.id.fingerGuideView)
            .setup(0, AutoSizeUtils.dp2px(this, 10f), 2500L)
        findViewById<FingerGuideAnimView>(R.id.fingerGuideView).startAnim()
        findViewById<FrameLayout>(R.id.clickGuideLayout).visibility = View.VISIBLE
    }

    /**
     * Also removes a pending delayed show, so the guide cannot appear after it was hidden.
     */
    private fun hideClickGuide() {
        listHeadView.removeCallbacks(showClickGuideTask)
        findViewById<FingerGuideAnimView>(R.id.fingerGuideView).stopAnim()
        findViewById<FrameLayout>(R.id.clickGuideLayout).visibility = View.GONE
    }

    /**
     * Handles deep links (autoconnect, speedtest, autospeedtest) and the connect, check, fix and
     * speedup actions. The deep links run only once the activity is resumed.
     */
    private fun handleIntent(intent: Intent?) {
        // The hosts are checked one by one, and the action below is checked as well, so one intent
        // can trigger both.
        intent?.data?.let {
            if (it.host == "autoconnect") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                // launchWhenResumed waits until the screen is in front before the deep link action
                // runs.
                this.lifecycleScope.launchWhenResumed {
                    autoConnectByDeepLink(from)
                }
            }

            if (it.host == "speedtest") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                this.lifecycleScope.launchWhenResumed {
                    speedTestByDeepLink(from, true)
                }
            }

            if (it.host == "autospeedtest") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                this.lifecycleScope.launchWhenResumed {
                    speedTestByDeepLink(from, false)
                }
            }
        }

        when (intent?.action) {
            "connect" -> {
                // Posted so that the click happens after the views are ready; the tag tells the
                // click handler not to record a user click.
                findViewById<TextView>(R.id.btnConnect).post {
                    findViewById<TextView>(R.id.btnConnect).tag = "performClick"
                    findViewById<TextView>(R.id.btnConnect).performClick()
                }
            }
            "check" -> {
                // "check" confirms with the user before calling fixConnection, while "fix" calls
                // it directly; both dismiss a speed-up dialog that is open.
                SplashActivity.launchSplashIfNeeded(this@MainActivity, true)
                FixConfirmDialog(this) {
                    if (it) {
                        ConnectModel.instance().fixConnection()
                        boostConnectDialog?.dismiss()
                    }
                }.show()
            }
            "fix" -> {
                ConnectModel.instance().fixConnection()
                boostConnectDialog?.dismiss()
            }
            "speedup" -> {
                hideOrShowBoostingAnim(true)
            }
        }
    }

    /**
     * Opens the network test, with testFirst passed through (true for speedtest, false for
     * autospeedtest), and reports the deep link action.
     */
    fun speedTestByDeepLink(from: String, testFirst: Boolean) {
        info("autoConnectByDeepLink: $from")
        NetworkTestActivity.startTest(this, testFirst)
        AnalyticsTracker.track(
            "deeplink_action",
            "app",
            "action" to "speedtest",
            "from" to from
        )
    }

    /**
     * Connects after a delay of 1000 if nothing blocks and the connection is still unconnected, so
     * repeated links do not restart a running connection.
     */
    private fun autoConnectByDeepLink(from: String) {
        info("autoConnectByDeepLink: $from")
        // The state is read when the delay ends, not when the link arrives.
        postDelayed(1000L) {
            if (!showBlockDialogIfNeed()) {
                if (ConnectModel.instance().getState().isUnconnected()) {
                    connectServer()
                }
            }
        }
        AnalyticsTracker.track(
            "deeplink_action",
            "app",
            "action" to "autoconnect",
            "from" to from
        )
    }

    /**
     * Lets onResume know the screen was left, so a connected screen reloads its native ad.
     */
    override fun onStop() {
        super.onStop()
        hasLeaveMainActivity = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the permission, connection-closed and progress callbacks set in initData.
        ConnectModel.instance().setFetchVpnPermission(null)
        ConnectModel.instance().setOnConnectionClosed(null)
        ConnectModel.instance().setOnConnectProgress(null)
        connectAnimHelper.release()
    }

    /**
     * Shows the update dialog at most once per configured interval in minutes, and only when
     * UpdateChecker allows it; closing it leads on to the rate dialog. Otherwise it goes straight
     * to the lucky wheel guide.
     */
    private fun showUpdateDialogIfNeed() {
        // Waits until the startup network error dialog closes; its close callback calls this
        // method again.
        if (isNetworkErrorDialogShowing) {
            return
        }

        val currentTime = System.currentTimeMillis()
        val used = currentTime - AppPref.lastShowUpdateDialogTime
        // The interval is in minutes, so 30 means more than 1,800,000 ms must have passed since
        // the last time it was shown.
        if (used > HomeConfig.getUpdateDialogInterval() * 60 * 1000 && UpdateChecker.canShow(this)) {
            UpdateChecker
                .newBuilder()
                .apply {
                    setOptions(
                        UpdateDialogOptions().apply {
                            setFrom("home")
                            setOnClose {
                                showRateDialogIfNeed()
                            }
                        }
                    )
                }
                .build()
                .show()

            // The timestamp moves only when the dialog is actually shown, so a dialog that did not
            // show can be tried again on the next resume.
            if (UpdateChecker.isShown(this)) {
                AppPref.lastShowUpdateDialogTime = System.currentTimeMillis()
            }
        } else {
            showTurntableGuideIfNeed()
        }
    }

    /**
     * Starts a connection. resetRetry false keeps the automatic retry counter, and fromAuto is
     * passed on to ConnectModel. A missing server uses autoConnect, and premium servers first need
     * VIP confirmation.
     */
    private fun connectServer(resetRetry: Boolean = true, fromAuto: Boolean = false) {
        // Connects started by the user reset the counter, so each one gets its own automatic retry
        // in onConnectionClosed.
        if (resetRetry) {
            retryTimes = 0
        }
        val model = ConnectModel.instance()
        val server = model.getCurrentServer()
        // With no server chosen, ConnectModel picks one through autoConnect.
        if (server == null) {
            model.autoConnect(false, fromAuto)
        } else {
            // Premium servers need VIP: if it is available the user confirms before connecting; if
            // not, the user can open the wheel to earn it or fall back to a free server.
            if (server.isPremium) {
                if (VipManager.isVipAvailable()) {
                    VipUseConfirmDialog(this@MainActivity) {
                        ConnectModel.instance().connectServer(false, fromAuto)
                    }.show()
                    DialogStatEvents.show("vip_use_confirm_dialog_show", "home")
                    TemStatEvents.track("tem_use_vip_window")
                } else {
                    VipNotEnoughDialog(
                        this@MainActivity,
                        {
                            if (it) {
                                startActivity(Intent(this@MainActivity, TurntableActivity::class.java))
                                TemStatEvents.track("tem_get_free_wheel")
                            } else {
                                // Falling back lets ConnectModel pick a server and marks the
                                // server view as not premium.
                                ConnectModel.instance().autoConnect(false, fromAuto)
                                findViewById<ServerSelectView>(R.id.serverView).setPremium(false)
                                TemStatEvents.track("tem_get_free_connect")
                            }
                            DialogStatEvents.confirm(
                                "vip_not_enough_dialog_show",
                                "vip_not_enough_dialog_confirm",
                                if (it) {
                                    "get_free"
                                } else {
                                    "normal_server"
                                },
                                "home"
                            )
                        },
                        {

                        }
                    ).show()
                    DialogStatEvents.show("vip_not_enough_dialog_show", "home")
                    TemStatEvents.track("tem_get_vip_window")
                }
            } else {
                // Free servers connect at once, with no dialog.
                model.connectServer(false, fromAuto)
            }
        }
    }

    /**
     * Shows the connect ad dialog when the config asks for it and runs the callback when it
     * closes; otherwise it runs the callback at once, so the chain goes on either way.
     */
    private fun showConnectedAdDialogIfNeed(callback: (() -> Unit)? = null) {
        if (ConnectedAdConfig.shouldShowDialog()) {
            ConnectAdDialog(this) {
                callback?.invoke()
            }.show()
        } else {
            callback?.invoke()
        }
    }

    /**
     * onClose is passed on to the dialog; null means nothing runs after closing.
     */
    private fun showNetworkErrorDialog(onClose: (() -> Unit)? = null) {
        NetworkErrorDialog(this, onClose).show()
    }

    // No block condition (region, version...) is known here, so nothing blocks.
    private fun showBlockDialogIfNeed(): Boolean = false
}
