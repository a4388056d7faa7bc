package app.util

import android.content.Context
import android.content.res.Configuration

object ThemeUtil {
    /** True when the UI mode is night (dark theme). */
    fun isDarkTheme(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
