/*
 * Builds a one-button warning dialog from an inflated layout, pinned to the bottom of the screen
 * at full width. The button handler reads the listener field only when clicked, so a listener set
 * through setOnClickButton after build still takes effect.
 */
package ru.welsavia.channelone.tv1player.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ru.welsavia.channelone.tv1player.R

/** Warning dialog builder. */
class WarningDialogBuilder(
    var context: Context,
    val text: String,
    val button: String
) {
    /** The listener on click to [button]. */
    private var onClickButton: (() -> Unit)? = null

    /** Build warning dialog using parameters from [WarningDialogBuilder]. */
    fun build(): Dialog {
        val warningDialog = Dialog(context)
        val mInflater = LayoutInflater.from(context)
        val mLayout = mInflater.inflate(R.layout.snakebar_view, null) as LinearLayout
        // Must come before setContentView, because Android refuses window feature requests once
        // content has been set.
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        warningDialog.setContentView(mLayout)
        // Both lookups are null-safe, so a layout without these ids still builds, just without
        // text or a click handler.
        mLayout.findViewById<TextView>(R.id.text)?.run { this.text = this@WarningDialogBuilder.text }
        mLayout.findViewById<Button>(R.id.button)?.run {
            this.text = button
            this.setOnClickListener {
                // The dialog is dismissed before the listener runs.
                warningDialog.dismiss()
                onClickButton?.invoke()
            }
        }
        warningDialog.window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // Reassigning the edited attributes below makes the window apply the new width.
        val params = warningDialog.window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
        }
        warningDialog.window?.attributes = params
        return warningDialog
    }

    /** Set the listener on [button]. */
    fun setOnClickButton(onClickButton: (() -> Unit)?): WarningDialogBuilder {
        this.onClickButton = onClickButton
        return this
    }
}
