package ru.welsavia.channelone.tv1player.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import ru.welsavia.channelone.tv1player.cast.ChromeCastDeviceViewModel

/**
 * Create select chrome cast device dialog.
 *
 * This dialog contains the name of available chrome cast devices.
 * This dialog used by user to choose a chrome cast device.
 *
 * @param context The context is using to start this dialog.
 * */
class SelectCafDeviceDialogBuilder(var context: Context) {
    /** List of available chrome cast devices to choose. */
    private var list: ArrayList<ChromeCastDeviceViewModel> = arrayListOf()

    /** The click listener on select chrome cast devices. */
    private var onItemSelect: ((ChromeCastDeviceViewModel) -> Unit)? = null

    /** Create select chrome cast device dialog using parameters from [SelectCafDeviceDialogBuilder]. */
    fun build(): Dialog =
        AlertDialog.Builder(context)
            .setItems(list.map { it.name }.toTypedArray()) { dialog, which ->
                onItemSelect?.invoke(list[which])
                // The name array and the click index both come from the same list, so which maps
                // straight to the device the user tapped.
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()

    /** Set the list of available chrome cast devices. */
    fun setDevices(list: ArrayList<ChromeCastDeviceViewModel>): SelectCafDeviceDialogBuilder {
        // The list is stored by reference, so items added or removed before build() show up in the
        // dialog.
        this.list = list
        return this
    }

    /** Set the listener on select chrome cast device. */
    fun setOnItemSelect(onClickButton: ((ChromeCastDeviceViewModel) -> Unit)?): SelectCafDeviceDialogBuilder {
        this.onItemSelect = onClickButton
        return this
    }
}
