package app.data.files

import android.content.Context
import java.io.File

/** Files of the app's local sockets. */
object SocketFiles {
    /** The socket the tunnel engine sends descriptors to protect through. */
    fun socketFile(context: Context): File = File(context.noBackupFilesDir, "protect_path")
}
