package ru.welsavia.channelone.tv1player.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.VideoProperties
import ru.welsavia.channelone.tv1player.util.QualityUtils

/**
 * Create select video quality dialog.
 *
 * This dialog contains the title, list of available qualities and two buttons (cancel and ok).
 * This dialog used by user to choose a video quality.
 *
 * @param context the context is using to start this dialog.
 * @param properties the properties of available video quality.
 * */
class SelectQualityDialogBuilder(
    var context: Context,
    val properties: List<VideoProperties> = emptyList()
) {
    /** The click listener on the ok button. */
    private var onClickOkButton: ((Quality) -> Unit)? = null

    /** The click listener on the cancel button. */
    private var onClickCancelButton: (() -> Unit)? = null

    /** The title of the dialog. */
    private val title = context.getString(R.string.quality_title)

    /** The cancel button title. */
    private val cancel = context.getString(R.string.quality_cancel)

    /** The ok button title. */
    private val ok = context.getString(R.string.quality_ok)

    /** The current video quality. */
    private var selectedQuality: Quality = Quality.Auto

    /** Create select video quality dialog using parameters from [SelectQualityDialogBuilder]. */
    fun build(): Dialog {
        // An empty properties list falls back to the fixed Quality.list.
        val list = if (properties.isNotEmpty()) {
            QualityUtils.qualityMapper(properties)
        } else {
            Quality.list
        }

        var indexOfQualities = list.indexOf(selectedQuality)

        // If the current quality is absent from the offered list, the last entry is preselected.
        if (indexOfQualities == -1) {
            indexOfQualities = list.size - 1
        }

        return AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(
                list
                    .map {
                        when (it) {
                            // Any value not matched here, including Auto, is labelled with the
                            // auto text.
                            Quality.q1080p -> context.getString(R.string.quality_1080p)
                            Quality.q720p -> context.getString(R.string.quality_720p)
                            Quality.q480p -> context.getString(R.string.quality_480p)
                            Quality.q360p -> context.getString(R.string.quality_360p)
                            Quality.q240p -> context.getString(R.string.quality_240p)
                            else -> context.getString(R.string.quality_auto)
                        }
                    }
                    .toTypedArray(),
                indexOfQualities
            ) { mDialog, selectedIndex ->
                (mDialog as AlertDialog).listView.tag = selectedIndex
            }
            .setPositiveButton(
                ok
            ) { dialog, _ ->
                val indexOfClickedButton =
                    (dialog as AlertDialog).listView.tag as Int?
                val quality = list[indexOfClickedButton ?: 0]
                onClickOkButton?.invoke(quality)
                // The dialog is closed with cancel() instead of dismiss(), which also fires any
                // cancel listener set on it, such as one added by the caller.
                dialog.cancel()
            }
            .setNegativeButton(
                cancel
            ) { dialog, _ ->
                onClickCancelButton?.invoke()
                dialog.cancel()
            }
            .setCancelable(true)
            .create()
            .apply { this.listView.tag = indexOfQualities }
    }

    /** Set the listener on ok button. */
    fun setOnClickOkButton(onClickButton: ((Quality) -> Unit)?): SelectQualityDialogBuilder {
        this.onClickOkButton = onClickButton
        return this
    }

    /** Set the listener on cancel button. */
    fun setOnClickCancelButton(onClickButton: (() -> Unit)?): SelectQualityDialogBuilder {
        this.onClickCancelButton = onClickButton
        return this
    }

    /** Set the current video quality of the dialog. */
    fun setSelectedQuality(selectedQuality: Quality): SelectQualityDialogBuilder {
        this.selectedQuality = selectedQuality
        return this
    }
}
