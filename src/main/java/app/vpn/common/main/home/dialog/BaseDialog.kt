package app.vpn.common.main.home.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.free.vpn.shoora.R

/**
 * Plain dialog on res/layout/dialog_common.xml (title, message, a content slot, two buttons), the
 * base of the home dialogs.
 */
open class BaseDialog(activity: Activity) : Dialog(activity) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_common)
    }

    /** Sets the texts by resource id. */
    protected fun setup(
        title: Int, message: Int, yes: Int, no: Int = 0, onNo: () -> Unit = {}, onYes: () -> Unit
    ) =
        setup(context.getText(title), context.getText(message), yes, no, onNo, onYes)

    /** A button text 0 hides that button. A button runs its action, then closes the dialog. */
    protected fun setup(
        title: CharSequence, message: CharSequence, yes: Int, no: Int = 0, onNo: () -> Unit = {}, onYes: () -> Unit
    ) {
        findViewById<TextView>(R.id.dialogTitle).text = title
        findViewById<TextView>(R.id.dialogMessage).text = message
        button(R.id.dialogYes, yes, onYes)
        button(R.id.dialogNo, no, onNo)
    }

    private fun button(id: Int, text: Int, action: () -> Unit) = findViewById<Button>(id).run {
        visibility = if (text == 0) View.GONE else View.VISIBLE
        if (text != 0) setText(text)
        setOnClickListener {
            action()
            dismiss()
        }
    }

    /** Runs [action] when the dialog closes, whatever closed it. */
    open fun setOnCloseAction(action: () -> Unit) = setOnDismissListener { action() }
}
