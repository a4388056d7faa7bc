package me.jessyan.autosize.utils

import android.content.Context

/** Stand-in for the AutoSize library's unit helper. */
object AutoSizeUtils {
    /** dp to px with the screen density, rounded. */
    fun dp2px(context: Context, value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
