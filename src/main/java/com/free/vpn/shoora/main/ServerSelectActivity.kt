/*
 * Loads the server groups in the activity's lifecycle scope and flattens them into one list of
 * group headers and server entries. Both kinds are bound with one layout: headers show a flag, and
 * entries show ping and a premium mark. A tap on an entry builds an SDK Server, then either sets
 * it on ConnectModel and closes the screen, asks to confirm VIP use, or offers the turntable
 * screen.
 */
package com.free.vpn.shoora.main

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vpn.common.main.home.dialog.VipNotEnoughDialog
import app.vpn.common.main.home.dialog.VipUseConfirmDialog
import app.vpn.common.main.home.helper.VipManager
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.norderel.main.utils.ServerUtils
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.model.ConnectModel
import com.free.vpn.shoora.main.turnable.TurntableActivity
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.launch

/**
 * The server list of [ServerUtils.getServerGroup]: a header per group (the recommend group on top)
 * followed by its servers. A pick becomes ConnectModel's current server.
 */
class ServerSelectActivity : BaseActivity(R.layout.activity_server_select) {

    private val adapter = ServerAdapter()

    override fun initViews() {
        findViewById<RecyclerView>(R.id.serverList).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
    }

    override fun initData() {
        lifecycleScope.launch {
            // The adapter is filled once getServerGroup returns. If the screen is destroyed first,
            // the lifecycle scope cancels the launch.
            adapter.setGroups(ServerUtils.getServerGroup())
        }
    }

    /** The SDK's server for a list entry: ids from the backend id in [core.net.api.servers.model.Server.group]. */
    private fun pick(entry: ServerUtils.ServerEntry) {
        val data = entry.data
        // A missing or non-numeric group gives -1, e.g. "12" becomes 12 and "x" becomes -1. The
        // same number fills both id arguments of Server.
        val id = data.group?.toIntOrNull() ?: -1
        log("pick ${data.country} ${data.name} $id")
        val server = Server(id, data.name, data.countryCode, data.country, data.premium, id, null, null)
        // While connected the VPN moves at once, so a premium server asks for a VIP time here as
        // MainActivity.connectServer does before a connect.
        if (!server.isPremium || !ConnectModel.instance().getState().isConnected()) {
            choose(server)
        } else if (VipManager.isVipAvailable()) {
            VipUseConfirmDialog(this) { choose(server) }.show()
        } else {
            // The first callback's Boolean decides whether TurntableActivity opens, and the second
            // callback is empty. In this branch the server is not chosen and the screen stays
            // open.
            VipNotEnoughDialog(this, {
                if (it) startActivity(Intent(this, TurntableActivity::class.java))
            }, {}).show()
        }
    }

    private fun choose(server: Server) {
        // setCurrentServer also saves the server and, while connected, moves the VPN to it.
        ConnectModel.instance().setCurrentServer(server)
        finish()
    }

    private inner class ServerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val rows = ArrayList<Any>()

        /**
         * Rows mix ServerGroup and ServerEntry objects, each group followed by its servers; e.g.
         * groups A[a1, a2] and B[b1] give A, a1, a2, B, b1.
         */
        fun setGroups(groups: List<ServerUtils.ServerGroup>) {
            rows.clear()
            groups.forEach {
                rows.add(it)
                rows.addAll(it.servers)
            }
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        /**
         * One view type serves both row kinds. onBindViewHolder sets every view it shows or hides,
         * so a recycled row does not keep the other kind's state.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            val row = rows[position]
            val entry = row as? ServerUtils.ServerEntry
            val flag = view.findViewById<ImageView>(R.id.serverFlag)
            flag.visibility = visibility(entry == null)
            if (row is ServerUtils.ServerGroup) {
                // A group whose groupId has no entry in countryFlags shows flag_default.
                flag.setImageResource(ServerUtils.countryFlags[row.groupId] ?: R.drawable.flag_default)
            }
            // A row that is not a ServerEntry is cast to ServerGroup to read its name.
            view.findViewById<TextView>(R.id.serverName).text = entry?.name ?: (row as ServerUtils.ServerGroup).group
            val ping = view.findViewById<TextView>(R.id.serverPing)
            ping.visibility = visibility(entry != null)
            ping.text = entry?.let { getString(R.string.server_ping, it.ping) }
            view.findViewById<View>(R.id.serverPremium).visibility = visibility(entry?.premium == true)
            // Headers get a null listener, which also clears a listener left from a recycled
            // server row.
            view.setOnClickListener(entry?.let { View.OnClickListener { pick(entry) } })
        }
    }
}
