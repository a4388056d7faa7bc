/**
 * Stand-in for the update service: an update is known when the remote config ("buss"/"update",
 * "newest_version_code", none by default) names a version code above the app's own; its dialog is
 * a plain one on the screen that asked.
 */
package app.sdk.biz.update.check

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import app.vpn.common.main.update.UpdateDialogOptions
import com.core.feature.config.remote.PreferencesProvider
import com.free.vpn.shoora.main.utils.PackageUtils
import java.lang.ref.WeakReference

object UpdateChecker {
    private var screen = WeakReference<Context>(null)
    private var dialog: Dialog? = null

    fun canShow(context: Context): Boolean {
        screen = WeakReference(context)
        val newest = PreferencesProvider.getPreferences("buss", "update").getLong("newest_version_code", 0L)
        return newest > PackageUtils.getVersionCode(context, context.packageName)
    }

    fun isShown(context: Context): Boolean = dialog?.isShowing == true

    fun newBuilder(): Builder = Builder()

    class Builder {
        private var options: UpdateDialogOptions? = null

        fun setOptions(options: UpdateDialogOptions) {
            this.options = options
        }

        fun build(): Builder = this

        /** Shows the dialog on the screen of the last check; closing it runs the options' on-close. */
        fun show() {
            val context = screen.get() ?: return
            dialog = AlertDialog.Builder(context)
                .setMessage("A new version is available.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { options?.onClose?.invoke() }
                .show()
        }
    }
}
