/*
 * Shows a plain alert with one message. newInstance stores the message in the fragment's
 * arguments, which the framework keeps across recreation, and onCreateDialog reads it back.
 */
package tv.federal.ui.base.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import tv.federal.utils.Utils;

public class ErrorDialog extends DialogFragment {
    public static final String TAG = "ErrorDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Needs the arguments set by newInstance; a dialog made with the bare constructor has none
        // and fails here.
        String message = getArguments().getString("key_message");
        builder.setMessage(message);
        return builder.create();
    }

    public static ErrorDialog newInstance(int messageID) {
        return newInstance(Utils.getString(messageID));
    }

    public static ErrorDialog newInstance(String message) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("key_message", message);
        dialog.setArguments(args);
        return dialog;
    }
}
