package com.free.vpn.shoora.main.model

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.util.AppPref
import com.free.vpn.shoora.VpnApplication
import com.free.vpn.shoora.main.utils.PackageUtils
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The installed launchable apps (the main screen's grid and the app proxy screen) and the recently
 * opened ones.
 */
class AppProxyModel private constructor() {

    private val proxyAppData = MutableLiveData<List<PackageUtils.AppInfo>?>()
    private val recommendAppData = MutableLiveData<List<PackageUtils.AppInfo>?>()

    fun getProxyAppData(): LiveData<List<PackageUtils.AppInfo>?> = proxyAppData

    fun getRecommendAppData(): LiveData<List<PackageUtils.AppInfo>?> = recommendAppData

    /** Loads the apps off the main thread. */
    fun loadAppInfos() {
        GlobalScope.launch(Dispatchers.IO) { loadApps() }
    }

    /** Loads the launchable apps, except this one, sorted by name. Blocking; call off the main thread. */
    fun loadApps() {
        val context = VpnApplication.getInstance()
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { PackageUtils.AppInfo(1, it.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
            .sortedBy { it.appName.lowercase() }
        proxyAppData.postValue(apps)
        updateRecommend(apps)
    }

    /** Puts [packageName] first in the recent app list. */
    fun addRecentApp(packageName: String) {
        AppPref.recentAppList = Gson().toJson((listOf(packageName) + recentApps().filter { it != packageName }).take(RECOMMEND_COUNT))
        proxyAppData.value?.let { updateRecommend(it) }
    }

    /** Records an opened operation item as a recent app. */
    fun recordOperation(info: PackageUtils.AppInfo) {
        addRecentApp(info.packageName)
    }

    /** Recent apps first, then the others, one row long. */
    private fun updateRecommend(apps: List<PackageUtils.AppInfo>) {
        val byPackage = apps.associateBy { it.packageName }
        val recent = recentApps().mapNotNull { byPackage[it] }
        recommendAppData.postValue((recent + (apps - recent)).take(RECOMMEND_COUNT))
    }

    private fun recentApps(): List<String> = try {
        Gson().fromJson(AppPref.recentAppList, Array<String>::class.java)?.toList().orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

    companion object {
        private const val RECOMMEND_COUNT = 5
        private val INSTANCE by lazy { AppProxyModel() }

        @JvmStatic
        fun instance(): AppProxyModel = INSTANCE
    }
}
