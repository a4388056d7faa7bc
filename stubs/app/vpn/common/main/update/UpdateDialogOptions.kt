/** Stand-in for the update service's dialog options: where it opens from and what runs on close. */
package app.vpn.common.main.update

class UpdateDialogOptions {
    private var from = ""
    var onClose: (() -> Unit)? = null
        private set

    fun setFrom(from: String) {
        this.from = from
    }

    fun setOnClose(onClose: () -> Unit) {
        this.onClose = onClose
    }
}
