package app.util

import android.content.Context
import java.io.File

/** The app's working directories. */
object DirectoryHelper {
    /** The log directory under the app's files directory, created if missing. */
    fun getLogDir(context: Context): File = File(context.filesDir, "log").apply { mkdirs() }
}
