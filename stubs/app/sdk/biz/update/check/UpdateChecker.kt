/** Stand-in for the update service: no update is known, so the update dialog never shows. */
package app.sdk.biz.update.check

import android.content.Context
import app.vpn.common.main.update.UpdateDialogOptions

object UpdateChecker {
    fun canShow(context: Context): Boolean = false

    fun isShown(context: Context): Boolean = false

    fun newBuilder(): Builder = Builder()

    class Builder {
        private var options: UpdateDialogOptions? = null

        fun setOptions(options: UpdateDialogOptions) {
            this.options = options
        }

        fun build(): Builder = this

        fun show() {}
    }
}
