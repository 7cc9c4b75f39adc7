/*
 * Builds a two-item dialog whose choices copy either the token or the advertiser text to the
 * system clipboard; each build() call creates a new dialog from the same stored strings.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import ru.valvoro.ctc_android_adsdk.R

/**
 *
 *AD TUNE DIALOG SHOWN ON AD TUNE BUTTON CLICK
 * */
class AdTuneDialog(
    private var context: Context,
    private val token: String,
    private val advertiserInfo: String,
) {

    /**
     * Null when the clipboard service cannot be obtained, and then copying does nothing.
     */
    private val clipboard: ClipboardManager? =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

    private fun copyToClipboard(text: String) {
        // The copied text is also used as the clip's label.
        val clip = ClipData.newPlainText(text, text)
        clipboard?.setPrimaryClip(clip)
    }

    /**
     *
     * BUILDS AD INFORMATION DIALOG WITH COPY TOKEN AND ADVERTISER INFORMATION ITEMS
     * **/
    fun build(): Dialog {
        val builder = AlertDialog.Builder(context)

        builder.setItems(
            arrayOf(
                context.getString(R.string.copy_token),
                context.getString(R.string.advertiser_information)
            )
        ) { _, which ->
            when (which) {
                // Item indices follow the array order above: 0 is the token entry, 1 is the
                // advertiser entry.
                0 -> {
                    copyToClipboard(token)
                }
                1 -> {
                    copyToClipboard(advertiserInfo)
                }
            }
        }
            .setCancelable(true)

        // Cancelable, so back or an outside tap dismisses it without copying.
        return builder.create()
    }

    companion object {

    }
}
