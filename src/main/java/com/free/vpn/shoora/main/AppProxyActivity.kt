/*
 * Shows the launchable apps from AppProxyModel in a RecyclerView, with a checkbox per row. Each
 * tick or untick rebuilds the bypass set and sends the whole set to VpnCore.changeProxyApps. A
 * load starts only when the shared model has no list yet, so a list loaded earlier is reused when
 * the screen opens again.
 */
package com.free.vpn.shoora.main

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.AppPref
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.model.AppProxyModel
import com.free.vpn.shoora.main.utils.PackageUtils
import com.vpnsdk.lib.core.VpnCore

/**
 * Chooses the apps that bypass the VPN: checked apps are kept in AppPref.noProxyAppSet and handed
 * to the VPN service.
 */
class AppProxyActivity : BaseActivity(R.layout.activity_app_proxy) {

    private val adapter = AppAdapter()

    override fun initViews() {
        info("open from ${intent.getStringExtra(EXTRA_FROM)}")
        findViewById<RecyclerView>(R.id.appProxyList).apply {
            layoutManager = LinearLayoutManager(this@AppProxyActivity)
            adapter = this@AppProxyActivity.adapter
        }
    }

    override fun initModels() {
        val model = AppProxyModel.instance()
        model.getProxyAppData().observe(this) {
            adapter.apps = it.orEmpty()
            adapter.notifyDataSetChanged()
        }
        // The model is a process-wide singleton: if it already holds a list, the observer shows it
        // at once and no new load is started.
        if (model.getProxyAppData().value == null) model.loadAppInfos()
    }

    private fun setBypass(packageName: String, bypass: Boolean) {
        // Builds a new set instead of changing the stored one, e.g. {a} + b gives {a, b}. Adding a
        // package already present, or removing one that is absent, leaves the set as it was.
        val apps = if (bypass) AppPref.noProxyAppSet + packageName else AppPref.noProxyAppSet - packageName
        AppPref.noProxyAppSet = apps
        // The SDK always gets the full list, not just the change.
        VpnCore.changeProxyApps(apps.toList())
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private inner class AppAdapter : RecyclerView.Adapter<Holder>() {
        var apps: List<PackageUtils.AppInfo> = emptyList()

        override fun getItemCount() = apps.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(layoutInflater.inflate(R.layout.item_app_proxy, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val app = apps[position]
            holder.itemView.findViewById<ImageView>(R.id.proxyAppIcon).setImageDrawable(app.icon)
            holder.itemView.findViewById<TextView>(R.id.proxyAppName).text = app.appName
            val check = holder.itemView.findViewById<CheckBox>(R.id.proxyAppCheck)
            // The listener is cleared before isChecked is set, so binding a recycled row does not
            // fire the previous app's listener and flip its bypass.
            check.setOnCheckedChangeListener(null)
            check.isChecked = app.packageName in AppPref.noProxyAppSet
            check.setOnCheckedChangeListener { _, checked -> setBypass(app.packageName, checked) }
        }
    }

    companion object {
        private const val EXTRA_FROM = "from"

        fun start(context: Context, from: String) {
            context.startActivity(Intent(context, AppProxyActivity::class.java).putExtra(EXTRA_FROM, from))
        }
    }
}
