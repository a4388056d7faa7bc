package app.sdk.kit.core.util

import android.content.Context
import android.widget.Toast

object ToastUtils {
    /** Shows [msg] in a short toast. */
    fun show(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
