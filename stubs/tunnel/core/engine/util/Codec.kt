package tunnel.core.engine.util

import java.security.MessageDigest

/** Stand-in for the tunnel engine's codec helpers. */
object Codec {
    /** The engine's decoding of hidden text is not rebuilt: the text is returned as it is. */
    fun fromBinary(text: String): String = text

    /** SHA-256 of [text], as lower-case hex. */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
