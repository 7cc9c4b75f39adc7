package ru.welsavia.channelone.tv1player.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.player.model.ErrorId

/**
 * Create error dialog for users.
 *
 * Error dialog has [title], [content] and two buttons (retry and exit).
 * If the [errorId] isn't [ErrorId.PTB] then use default [title], [content] in error dialog.
 *
 * @param context the context is using to start this dialog.
 * @param errorId error id which determines the title and content.
 * @param individualErrorCode error code specific to an error case, which adds value for a user.
 * */
class ErrorDialogBuilder(
    val context: Context,
    val errorId: ErrorId,
    individualErrorCode: String?
) {

    /**
     * The title of an error dialog.
     * Different depending on the [errorId].
     * */
    private val title =
        if (errorId == ErrorId.PTB) {
            // The title and content are read once, when the builder is constructed, so a change of
            // locale afterwards is not reflected in dialogs built from this instance.
            context.getString(R.string.proxy_type_dialog_title)
        } else {
            context.getString(R.string.video_live_stream_error_title)
        }

    /**
     * The content of an error dialog.
     * Different depending on the [errorId].
     * */
    private val content =
        if (errorId == ErrorId.PTB) {
            context.getString(R.string.proxy_type_block_message)
        } else {
            val errorCode = errorId.errorId
            val appendedErrorCode = when {
                // Without an individual code the suffix is " (<errorId>)", and with one it is "
                // (<errorId> #<code>)", so a caller passing "42" gets " (<errorId> #42)".
                individualErrorCode == null -> " ($errorCode)"
                else -> " ($errorCode #$individualErrorCode)"
            }

            // The error code is appended after the localized text rather than formatted into it,
            // so the string resource needs no placeholder.
            context.getString(R.string.video_live_stream_error_text) + appendedErrorCode
        }

    /** The exit button title of error dialog */
    private val exit = kotlin.run {
        // The constructor parameter is non-null, so this branch always takes the first arm and the
        // label is the localized exit text.
        if (context != null)
            context?.getString(R.string.video_exit_button)
        else
            null
    }

    /** The retry button title of error dialog */
    private val retry = kotlin.run {
        if (context != null)
            context?.getString(R.string.video_retry_button)
        else
            null
    }

    /** The click listener on the retry button. */
    private var onClickRetryButton: ((ErrorId) -> Unit)? = null

    /** The click listener on the exit button. */
    private var onClickExitButton: ((ErrorId) -> Unit)? = null

    /** The cancel listener on the error dialog  */
    private var onCancelListener: ((ErrorId) -> Unit)? = null

    /** Create error dialog using parameters from [ErrorDialogBuilder]. */
    fun build(): Dialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(retry) { dialog, _ ->
                onClickRetryButton?.invoke(errorId)
                // The listener runs before the dismiss, so it still sees the dialog on screen and
                // can start follow-up navigation first.
                dialog.dismiss()
            }
            .setNegativeButton(exit) { dialog, _ ->
                onClickExitButton?.invoke(errorId)
                dialog.dismiss()
            }
            .setCancelable(true)
            .setOnCancelListener { onCancelListener?.invoke(errorId) }
            .create()

    /** Set the listener on [retry] button. */
    fun setOnRetryClickButton(onClickButton: ((ErrorId) -> Unit)?): ErrorDialogBuilder {
        this.onClickRetryButton = onClickButton
        // Each setter returns this, so calls can be chained before build(); a listener set after
        // build() still takes effect because the lambdas read the field at click time.
        return this
    }

    /** Set the listener on [exit] button. */
    fun setOnExitClickButton(onClickButton: ((ErrorId) -> Unit)?): ErrorDialogBuilder {
        this.onClickExitButton = onClickButton
        return this
    }

    /** Set the cancel listener on the error dialog. */
    fun setOnCancelListener(onCancelListener: ((ErrorId) -> Unit)?): ErrorDialogBuilder {
        this.onCancelListener = onCancelListener
        return this
    }
}
