package app.common.socket

import android.net.LocalSocket
import android.util.Log

/** Logs [message] with the socket it concerns. */
fun LocalSocket.debug(message: String) {
    Log.d("local-socket", "$this: $message")
}
