/*
 * Shows a dialog that asks the user to rate the app, with a rating bar plus "later" and "no ask"
 * buttons, and reports the choice to the IClickListener given through setClickListener. Each of
 * the three actions ends by dismissing the dialog. Neither a touch outside nor the back button
 * closes it, so the user has to pick one of them. A rating is reported once per shown dialog,
 * after a short delay, guarded by ratingSelected, which onCreateDialog resets.
 */
package tv.federal.ui.main.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import tv.federal.online.R;
import tv.federal.utils.ratingbar.IRatingBarListener;
import tv.federal.utils.ratingbar.RatingBar;

/**
 * Диалог, в котором можно поставить оценку приложению.
 *
 * @see IRatingBarListener
 * @see View.OnClickListener
 */
public class RatingDialog extends DialogFragment implements IRatingBarListener, View.OnClickListener {

    @SuppressWarnings("unused")
    public static final String TAG = "RatingDialog";

    /**
     * Слушатель клика на те или иные элементы
     *
     * @see IClickListener
     */
    private IClickListener clickListener;

    /**
     * Флаг обозначающий то, что выбор оценки уже был произведён
     */
    private boolean ratingSelected = false;

    public RatingDialog() {
    }

    public static RatingDialog newInstance() {
        return new RatingDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Together with setCancelable(false) in onCreateView, the dialog can only be left through
        // one of its actions.
        dialog.setCanceledOnTouchOutside(false);
        // Reset each time the dialog is created, so a newly shown dialog accepts a rating again.
        this.ratingSelected = false;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_rating, container, false);
        RatingBar ratingBar = root.findViewById(R.id.ratingBar);
        ratingBar.setRatingBarListener(this);

        root.findViewById(R.id.later).setOnClickListener(this);
        root.findViewById(R.id.no_ask).setOnClickListener(this);

        setCancelable(false);

        return root;
    }

    public void setClickListener(IClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onRatingSelected(int rating) {
        // Only the first selection schedules the callback and dismissal; any later selections
        // reported before the dialog closes are ignored.
        if (!ratingSelected) {
            ratingSelected = true;
            // The Handler is bound to the calling thread's looper. After 70 ms the listener gets
            // the rating and the dialog closes, and it closes even when no listener is set.
            new Handler().postDelayed(() -> {
                if (clickListener != null) {
                    clickListener.onRatingClick(rating);
                }
                dismiss();
            }, 70);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons notify the listener if one is set and then dismiss; clicks from any other
        // view id match no case and do nothing.
        switch (v.getId()) {
            case R.id.no_ask:
                if (clickListener != null) {
                    clickListener.onNoAskClick();
                }
                dismiss();
                break;
            case R.id.later:
                if (clickListener != null) {
                    clickListener.onLaterClick();
                }
                dismiss();
                break;
        }
    }

    public interface IClickListener {

        void onRatingClick(int rating);

        void onNoAskClick();

        void onLaterClick();

    }

}
