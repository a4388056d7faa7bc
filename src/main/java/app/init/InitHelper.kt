package app.init

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.free.vpn.shoora.VpnAppService
import com.free.vpn.shoora.VpnApplication
import com.free.vpn.shoora.main.SpeedTestFragment
import com.free.vpn.shoora.main.model.AppProxyModel
import com.norderel.feature.feedback.network.FeedbackNetworkManager
import com.norderel.feature.network.publish.config.AppNetConfig
import com.free.vpn.common.util.AdLogger
import app.ad.AdManager
import com.free.vpn.app.common.CommonUtil
import com.free.vpn.app.crash.CrashReport
import com.free.vpn.app.data.config.AppConfig
import com.free.vpn.app.data.stat.StartupTracer
import com.free.vpn.app.util.AppActivationManager
import com.free.vpn.app.util.AppInstance
import app.util.AppPref
import app.util.DirectoryHelper
import com.core.base.common.CommonEnv
import com.core.base.common.thread.pool.CompatCache
import com.core.feature.config.remote.PreferencesProvider
import com.core.feature.config.remote.RemoteConfigOptions
import com.core.feature.network.api.NetworkService
import com.core.feature.service.locator.ServiceLocator
import com.vpnsdk.lib.core.VpnConfig
import com.vpnsdk.lib.core.VpnCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Singleton that runs app startup: init sets up networking, activation and remote config in every
 * process, and only the main process goes on to the ad, feedback and VPN SDK setup.
 */
object InitHelper : AdLogger {
    /** VPN SDK 初始化状态：0 未初始化，1 成功，-1 失败 */
    var vpnStatus = 0
        /**
         * Only initVpnSdk writes this. It becomes 1 once the SDK and its config are applied and -1
         * if any step throws. It stays 0 until that background task has run.
         */
        private set
    /**
     * This is invoked on the thread that runs initVpnSdk, not the main thread. It must be set
     * before that task finishes, because a later setter is not told the outcome and only vpnStatus
     * keeps it.
     */
    private var resultCallback: ((Boolean) -> Unit)? = null
    /**
     * Bound to the main looper, so delayed actions run on the UI thread whichever thread schedules
     * them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    override fun getTAG(): String {
        return "init-helper"
    }

    fun setResultCallback(callback: (Boolean) -> Unit) {
        resultCallback = callback
    }

    /** 基础网络_api */
    val apiBaseUrl = "https://api.vpnapp.example"

    /** 基础网络_feedback */
    private val feedbackBaseUrl = "https://api.vpnapp.example"
    /**
     * This path and feedbackPath are handed, with feedbackBaseUrl, to FeedbackNetworkManager in
     * initFeedback.
     */
    private val uploadPath = "/sapi/media/mw/upload_tmp"
    private val feedbackPath = "/api/feedback/feedback/add_feedback"

    /** 基础网络_remote-config */
    private val configPath = "/api/appconfig/config/get"

    /**
     * 进行初始化
     *
     * @param isMainProcess 是否主进程
     */
    fun init(isMainProcess: Boolean) {
        // Started first, so each later reportEvent mark is measured from this point.
        StartupTracer.start()
        try {
            activationInit()
            // activationInit runs first on the caller thread, so the NetworkService is configured
            // before this IO coroutine starts. The coroutine then runs alongside remoteConfigInit
            // below.
            GlobalScope.launch(Dispatchers.IO) {
                AppActivationManager.init()
                if (isMainProcess) {
                    CompatCache.execute(1, Runnable {
                        logInfo("init startAppActivation")
                        AppActivationManager.startAppActivation()
                    })
                }
                // Runs after AppActivationManager.init() returns. In the main process, the
                // startAppActivation task may still be running at this point.
                CommonWrapper.init()
                try {
                    reportEvent("activation")
                    AppInstance.init()
                    reportEvent("bugly")
                } catch (e: Throwable) {
                    logError("initFabric error", e)
                }
            }
        } catch (e: Throwable) {
            logError("initActivation", e)
        }

        try {
            remoteConfigInit()
            reportEvent("remote-config")
        } catch (e: Throwable) {
            logError("initFabric error", e)
        }
        // Secondary processes stop here, with only network, activation and remote config set up.
        if (!isMainProcess) {
            return
        }
        initInMainProcess()
    }

    fun activationInit() {
        // The debug bucket is used only in developer mode with a non-empty value. Otherwise it is
        // cleared, so a stale bucket does not survive leaving developer mode. A non-numeric bucket
        // makes toInt throw, and the catch in init logs that.
        val netConfig: AppNetConfig = AppNetConfig.Builder("norderel")
            .configCrashReporter(CrashReport())
            .configParamProvider(CommonUtil.getInstance())
            .also {
                // 开发者模式下使用调试分桶
                if (AppPref.developerMode && AppPref.developerBucket.isNotEmpty())
                    it.debugBucketID(AppPref.developerBucket.toInt())
                else
                    AppPref.developerBucket = ""
            }
            .build()
        ServiceLocator.get(NetworkService::class.java).init(netConfig)

        // firstInstallTime is epoch milliseconds. It is stored as a string parameter.
        CommonUtil.getInstance().put("dev_first_install_time", VpnApplication.getInstance().packageManager.getPackageInfo(
            VpnApplication.getInstance().packageName, 0).firstInstallTime.toString())
        // This uses the same rule as the bucket: the country override applies only in developer
        // mode and is cleared otherwise.
        if (AppPref.developerMode && AppPref.developerCountry.isNotEmpty())
            CommonUtil.getInstance().put("cou", AppPref.developerCountry)
        else
            AppPref.developerCountry = ""
    }

    fun remoteConfigInit() {
        val applicationContext = VpnApplication.getInstance().applicationContext
        // Remote config is fetched from apiBaseUrl joined with configPath.
        PreferencesProvider.init(RemoteConfigOptions.Builder(applicationContext).apply {
            setBaseUrl(apiBaseUrl)
            setPath(configPath)
            setRefreshInterval(900L)
        }.build())
    }

    fun initFeedback() {
        FeedbackNetworkManager.INSTANCE.init(feedbackBaseUrl, feedbackPath, uploadPath, DirectoryHelper.getLogDir(CommonEnv.getContext()).absolutePath)
    }

    fun initInMainProcess() {
        // Three tasks start without waiting for one another: ad SDK init, feedback init after 1 s,
        // and VPN SDK init. The order in which they finish is not fixed.
        CompatCache.execute(1, Runnable {
            logInfo("init ad manager")
            reportEvent("ad-manager-start")
            AdManager.initAdSdk(VpnApplication.getInstance())
            reportEvent("ad-manager")
            logDebug("init ad end")
        })

        // The 1000 ms wait happens on the main looper, and the work itself is then moved to an IO
        // thread.
        postDelayedOnMain(1000L) {
            GlobalScope.launch(Dispatchers.IO) {
                logDebug("init initFeedback")
                initFeedback()
                reportEvent("feedback")
            }
        }

        CompatCache.execute(3, Runnable {
            reportEvent("vpn-sdk-start")
            initVpnSdk()
            reportEvent("vpn-sdk-end")
            // This is posted 500 ms after initVpnSdk returns, on success or failure alike, because
            // initVpnSdk catches its own errors.
            postDelayedOnMain(500L) {
                logInfo("init loadAppInfos")
                AppProxyModel.instance().loadAppInfos()
            }
        })
    }

    fun initVpnSdk() {
        try {
            val app = VpnApplication.getInstance()
            val config = VpnConfig()
            config.setNetworkAlertSwitch(AppPref.networkAlertSwitch)
            config.setMode(4)
            // Seconds are converted to milliseconds, e.g. 30 gives 30000.
            config.setIntervalMillis(AppConfig.getIntervalSeconds() * 1000L)
            VpnCore.init(app, VpnAppService::class.java, config)
            VpnCore.changeProxyApps(AppPref.noProxyAppSet.toList())
            // The server config is applied only when getConfig returns non-null.
            SpeedTestFragment.getConfig("serverConfig")?.let {
                VpnCore.setServerConfig(it)
            }
            vpnStatus = 1
            resultCallback?.invoke(true)
        } catch (e: Throwable) {
            log("init vpn sdk", e)
            vpnStatus = -1
            resultCallback?.invoke(false)
        }
        // This runs after both success and failure. On each call it broadcasts a process_log
        // command 15000 ms later.
        GlobalScope.launch(Dispatchers.IO) {
            delay(15000)
            val intent = Intent("com.free.vpn.shoora.VPN_SERVICE_RECEIVER")
            intent.putExtra("key_cmd", "process_log")
            VpnApplication.getInstance().sendBroadcast(intent)
        }
    }

    private fun postDelayedOnMain(delayMillis: Long, action: () -> Unit) {
        mainHandler.postDelayed(action, delayMillis)
    }

    /**
     * Stages are marked in the order they run. Because tasks run on several threads, the marks
     * from concurrent work can interleave.
     */
    private fun reportEvent(stage: String) {
        StartupTracer.mark(stage)
    }
}
