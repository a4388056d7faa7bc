/*
 * Opens an operation link or a recommended app through one start step that launches the intent and
 * records the click with its source and target.
 */
package app.vpn.common.main.home.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.vpn.common.main.home.stat.AnalyticsTracker
import com.free.vpn.shoora.main.utils.PackageUtils

/** Opens operation entries: a link, or a recommended app (its store page when not installed). */
object OperationHandler {
    fun open(context: Context, operation: SpeedTestEntry.Operation, from: String) {
        // A null link returns before anything is launched or tracked.
        val link = operation.link ?: return
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(link)), from, link)
    }

    fun openApp(context: Context, app: PackageUtils.AppInfo, from: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
        start(context, intent, from, app.packageName)
    }

    private fun start(context: Context, intent: Intent, from: String, target: String) {
        // NEW_TASK lets a non-activity context start the intent. A failed start is swallowed, and
        // the click is tracked either way.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        AnalyticsTracker.track("operation_click", from, "target" to target)
    }
}
