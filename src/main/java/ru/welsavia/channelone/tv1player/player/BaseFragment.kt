package ru.welsavia.channelone.tv1player.player

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment

/** The SDK's fragment base: one dialog at a time and work handed to the main thread. */
abstract class BaseFragment : Fragment() {

    private var currentDialog: Dialog? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Shows the dialog in place of the one shown before; nothing once the fragment is gone. */
    internal fun showDialogSafely(dialog: Dialog) {
        // A detached fragment or a finishing activity cannot show a window, so the dialog is
        // dropped unshown.
        if (!isAdded || activity?.isFinishing == true) return
        // Only one dialog is tracked. The previous one is dismissed so it is not left on screen
        // untracked.
        dismissDialogIfExist()
        currentDialog = dialog
        dialog.show()
    }

    internal fun dismissDialogIfExist() {
        currentDialog?.let { if (it.isShowing) it.dismiss() }
        currentDialog = null
    }

    internal fun runInMainThread(action: () -> Unit) {
        // Runs inline when already on the main thread; otherwise it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
    }

    override fun onDestroyView() {
        // Dismissed before the view goes, so the dialog does not outlive it.
        dismissDialogIfExist()
        super.onDestroyView()
    }
}
