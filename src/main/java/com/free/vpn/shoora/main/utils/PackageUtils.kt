package com.free.vpn.shoora.main.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.pm.PackageInfoCompat

/**
 * Helpers for installed packages.
 */
object PackageUtils {

    /**
     * One entry of the app grid. [type] 1 is an installed app, 2 an operation (promoted) item.
     */
    data class AppInfo(val type: Int, val packageName: String, val appName: String, val icon: Drawable?)

    /**
     * Starts the launcher activity of [packageName]; does nothing when it has none.
     */
    fun launchApp(context: Context, packageName: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun isInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * The version code of [packageName], or -1 when it is not installed.
     */
    fun getVersionCode(context: Context, packageName: String): Long = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(packageName, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }
}
