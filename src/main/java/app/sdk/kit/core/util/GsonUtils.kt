package app.sdk.kit.core.util

import com.google.gson.Gson

/** The app's shared Gson. */
object GsonUtils {
    val gson: Gson = Gson()
}
