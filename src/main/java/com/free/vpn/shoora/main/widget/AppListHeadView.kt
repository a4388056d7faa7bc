package com.free.vpn.shoora.main.widget

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ad.AdNativeManager
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.utils.PackageUtils
import com.lib.core.ads.sdk.manager.model.NativeAd

/**
 * Head of the main app grid: the recommended apps row, the app proxy entry and the native ad slot.
 */
class AppListHeadView(private val activity: Activity) : LinearLayout(activity) {

    private var recommendClick: ((PackageUtils.AppInfo) -> Unit)? = null
    private var shownAd: NativeAd? = null

    init {
        orientation = VERTICAL
        inflate(activity, R.layout.view_app_list_head, this)
    }

    fun setAppProxyClick(action: () -> Unit) {
        findViewById<TextView>(R.id.appProxyEntry).setOnClickListener { action() }
    }

    fun setRecommendClick(action: (PackageUtils.AppInfo) -> Unit) {
        recommendClick = action
    }

    fun setRecommendApps(apps: List<PackageUtils.AppInfo>) {
        val row = findViewById<LinearLayout>(R.id.recommendLayout)
        row.removeAllViews()
        apps.forEach { app ->
            val cell = activity.layoutInflater.inflate(R.layout.item_app, row, false)
            cell.findViewById<ImageView>(R.id.appIcon).setImageDrawable(app.icon)
            cell.findViewById<TextView>(R.id.appName).text = app.appName
            cell.setOnClickListener { recommendClick?.invoke(app) }
            row.addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * Shows [ad] in the ad slot, or empties the slot when it is null. A cached ad already shown
     * ([useCache]) stays as it is.
     */
    fun showNativeAd(ad: NativeAd?, useCache: Boolean) {
        if (useCache && ad != null && ad === shownAd) return
        val slot = findViewById<FrameLayout>(R.id.nativeAdLayout)
        slot.removeAllViews()
        shownAd = ad
        if (ad != null) {
            ad.setOnClickListener { AdNativeManager.handleAdClicked(slot) }
            slot.addView(ad.createView(activity))
        }
    }
}
