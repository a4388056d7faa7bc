/*
 * Supplies the cache response code as text, built when invoked.
 */
package app.net.params

class ResponseCodeMessage(val code: Int?) : () -> String {
    override fun invoke(): String {
        return "cache response code is=$code"
    }
}
