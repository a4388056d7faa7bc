package shared.kit.common.android.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows msg in a short toast; from another thread it is posted to the main thread. */
fun Context.showToastShort(msg: String) {
    val show = { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
}
