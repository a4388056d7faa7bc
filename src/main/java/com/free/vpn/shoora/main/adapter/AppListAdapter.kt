/*
 * Adapts a list of Item values plus an optional head view. Positions are shifted by headCount(),
 * so with a head view, position 0 is the head and item i sits at position i+1. When attached to a
 * GridLayoutManager, the head spans the full row. setData and setHeadView only store values, so
 * callers must refresh the RecyclerView themselves.
 */
package com.free.vpn.shoora.main.adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.utils.PackageUtils

/**
 * The app grid of the main screen: an optional head view spanning the whole row, then one cell per app.
 */
class AppListAdapter(private val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    data class Item(val type: Int, val appName: String, val icon: Drawable?, val appInfo: PackageUtils.AppInfo)

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var headView: View? = null
    private var itemClick: ((Any) -> Unit)? = null
    private var items: List<Item> = emptyList()

    fun setHeadView(view: View) {
        headView = view
    }

    /** [action] receives the clicked item's [PackageUtils.AppInfo]. */
    fun setItemClick(action: (Any) -> Unit) {
        itemClick = action
    }

    fun setData(data: List<Item>) {
        items = data
    }

    private fun headCount() = if (headView != null) 1 else 0

    override fun getItemCount() = items.size + headCount()

    /**
     * E.g. with a head, position 0 is TYPE_HEAD and position 1 is TYPE_ITEM; without one, every
     * position is TYPE_ITEM.
     */
    override fun getItemViewType(position: Int) = if (position < headCount()) TYPE_HEAD else TYPE_ITEM

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (getItemViewType(position) == TYPE_HEAD) manager.spanCount else 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEAD) {
            // Reached only when headView is set, since TYPE_HEAD is returned only then. The view
            // is taken from any former parent, because a view can have only one parent, and it
            // gets full-width RecyclerView layout params.
            val view = headView!!
            (view.parent as? ViewGroup)?.removeView(view)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return Holder(view)
        }
        return Holder(activity.layoutInflater.inflate(R.layout.item_app, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_HEAD) return
        // Subtracts the head offset, e.g. position 3 with a head reads items[2].
        val item = items[position - headCount()]
        holder.itemView.findViewById<ImageView>(R.id.appIcon).setImageDrawable(item.icon)
        holder.itemView.findViewById<TextView>(R.id.appName).text = item.appName
        // The click passes the appInfo, not the Item, and does nothing while no click action is
        // set.
        holder.itemView.setOnClickListener { itemClick?.invoke(item.appInfo) }
    }

    private companion object {
        const val TYPE_HEAD = 0
        const val TYPE_ITEM = 1
    }
}
