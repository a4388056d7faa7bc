/*
 * Holds app-wide settings as delegated properties over one private SharedPreferences file, opened
 * lazily from the application instance on first use. Each var reads and writes its own key through
 * a typed delegate with a default, so callers use plain property access. The current server is
 * stored as a JSON string and is reached only through suspend functions that do the Gson
 * conversion on the IO dispatcher.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.pref.PrefStore
import com.free.vpn.shoora.VpnApplication
import com.google.gson.Gson
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppPref : PrefStore {

    /**
     * Created on first access rather than when the object loads, so VpnApplication.getInstance()
     * must already return the application by then; the same SharedPreferences instance is reused
     * afterwards.
     */
    private val prefsLazy: Lazy<SharedPreferences> =
        lazy {
            VpnApplication.getInstance().getSharedPreferences(
                "vpn_app_preference",
                Context.MODE_PRIVATE
            )
        }

    /**
     * Implements PrefStore's getPrefs; each call returns the one lazily opened file, and the first
     * call triggers the open.
     */
    override fun getPrefs(): SharedPreferences = prefsLazy.value

    // 广告位点击次数
    var adClickedCount by stringPref("ad_clicked_count", "0#0")

    // Kochava 进入时间
    var kochavaSecondEnterTime by longPref("kochava_second_enter_time", 0L)
    var kochavaFourthEnterTime by longPref("kochava_fourth_enter_time", 0L)

    // 是否需要展示新人引导页
    var needShowNewUserGuide by boolPref("key_show_new_user_guide", true)

    // 开发者模式
    var developerMode by boolPref("key_developer_mode", false)

    // 设置开发者分桶
    var developerBucket by stringPref("key_developer_bucket", "")

    // 设置开发者指定国家
    var developerCountry by stringPref("key_developer_country", "")

    // 是否显示通知栏
    var notificationSwitch by boolPref("key_notification_switch", true)

    // 是否打开网络弹窗
    var networkAlertSwitch by boolPref("key_network_alert_switch", true)
    /**
     * The default argument is evaluated once, when AppPref is initialised, so an unset key reads
     * as that captured clock value rather than zero like the other time keys.
     */
    var lastNetworkAlertTime by longPref("key_last_network_alert_time", System.currentTimeMillis())
    var networkAlertMaxCount by stringPref("key_network_alert_max_count", "0#0")

    // 控制首页自动连接次数
    var homeAutoConnectCount by stringPref("key_home_auto_connect", "0#0")

    // 控制进入 app 时自动连接次数
    var enterAutoConnectCount by stringPref("key_enter_auto_connect", "0#0")

    // 应用内最近打开的APP列表
    var recentAppList by stringPref("key_recent_app_list", "[]")

    // 不加速的应用列表
    var noProxyAppSet: Set<String> by stringSetPref("key_no_proxy_app_set")

    var lastShowRateDialogTime by longPref("key_show_rate_dialog_time", 0)

    var hasRateDialogStarVersion by intPref("key_has_rate_dialog_star_version", 0)

    // 高级版本使用时间
    var premiumUseTime by intPref("key_premium_use_time", 1)
    // 是否显示过高级版引导
    var premiumUseLeadShowed by boolPref("key_premium_use_lead", false)

    var vpnConnectTimes by intPref("key_vpn_connect_time", 0)

    // 进入app的次数
    var enterAppTimes by intPref("key_enter_app_times", 0)

    // 是否已显示抽奖转盘引导
    var hasShowTurntableGuide by boolPref("key_has_show_turntable_guide", false)

    // 是否可以显示测速红点
    var canShowSpeedTestRedDot by boolPref("key_can_show_st_reddot", true)

    var lastShowUpdateDialogTime by longPref("key_last_show_update_dialog_time", 0)

    var foregroundLogTime by longPref("key_foreground_log_time", 0)
    var backgroundLogTime by longPref("key_background_log_time", 0)

    /**
     * Private, so the stored JSON is reached only through getCurrentServer and saveCurrentServer
     * below.
     */
    private var currentServerJson by stringPref("key_current_server_json")

    /**
     * Reads the stored JSON on Dispatchers.IO. An empty string yields null without parsing, and
     * any Throwable from Gson, such as malformed or mismatched JSON, is logged and also becomes
     * null, so callers cannot tell a missing server from an unreadable one.
     */
    suspend fun getCurrentServer(): Server? {
        return withContext(Dispatchers.IO) {
            val json = currentServerJson
            if (json.isNotEmpty()) {
                return@withContext try {
                    Gson().fromJson(json, Server::class.java)
                } catch (e: Throwable) {
                    Log.e("error", "error", e)
                    null
                }
            } else {
                return@withContext null
            }
        }
    }

    /**
     * Serializes with a fresh Gson on Dispatchers.IO and overwrites the stored value, which
     * getCurrentServer later parses back.
     */
    suspend fun saveCurrentServer(server: Server?) {
        withContext(Dispatchers.IO) {
            currentServerJson = Gson().toJson(server)
        }
    }
}
