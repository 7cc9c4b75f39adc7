/*
 * Lets the user pick one of two stream quality levels from a pair of checkboxes that act as a
 * single choice, and reports the pick to an IQualityChangeListener only when the positive button
 * is pressed. newInstance stores the current quality in the arguments bundle, and onCreateDialog
 * reads it back, pre-checks the matching box and builds an AlertDialog around the layout. The
 * quality field is the shared state: it starts from the argument, and every checked-change
 * overwrites it. The negative button closes the dialog without notifying anyone.
 */
package tv.federal.ui.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import tv.federal.data.models.StreamQuality;
import tv.federal.online.R;

/**
 * Диалоговое окно, которое позволит выбрать параметры качества стрима,
 * если устройство поддерживает несколько типов качества воспроизведения
 */
public class QualitySettingsDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    @SuppressWarnings("unused")
    public static final String TAG = "QualitySettingsDialog";

    /**
     * Текущее настройка качества воспроизведения
     */
    private StreamQuality quality;

    /**
     * Слушатель события изменения качества воспроизведения
     */
    private IQualityChangeListener qualityChangeListener;
    /**
     * Kept as fields so onCheckedChanged can uncheck the other box.
     */
    private CheckBox cbSQ;
    private CheckBox cbHQ;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.dialog_quality_settings, null);

        // Requires the dialog to be created through newInstance, so that the arguments bundle with
        // this key is present.
        StreamQuality selectedQuality = (StreamQuality) getArguments().getSerializable("key_selected_quality");
        cbSQ = layout.findViewById(R.id.cb_sq);
        cbHQ = layout.findViewById(R.id.cb_hq);
        // A null quality leaves both boxes unchecked and the field null until the user checks one.
        if (selectedQuality != null) {
            quality = selectedQuality;
            switch (selectedQuality) {
                case sq:
                    cbSQ.setChecked(true);
                    break;
                case hq:
                    cbHQ.setChecked(true);
                    break;
            }
        }
        // Listeners are attached only after the initial setChecked, so pre-selecting a box does
        // not run onCheckedChanged.
        cbSQ.setOnCheckedChangeListener(this);
        cbHQ.setOnCheckedChangeListener(this);

        return new AlertDialog.Builder(getContext())
                .setView(layout)
                .setTitle(R.string.quality_settings_dialog_title)
                .setPositiveButton(R.string.quality_settings_dialog_positive_btn, (d, w) -> {
                    if (qualityChangeListener != null) {
                        // Sends whatever quality holds at this moment; with no initial quality and
                        // no box touched, this is null.
                        qualityChangeListener.onQualityChange(quality);
                    }
                    d.dismiss();
                })
                .setNegativeButton(R.string.quality_settings_dialog_negative_btn, (d, w) -> {
                    d.dismiss();
                })
                .create();
    }

    /**
     * Метод для назначения слушателя события применения настроек качества воспроизведения
     */
    public void setListener(IQualityChangeListener listener) {
        // Set it before the positive button is pressed; without a listener that button just closes
        // the dialog.
        this.qualityChangeListener = listener;
    }

    /**
     * Метод для создания диалогового окна
     *
     * @param selectedQuality {@link StreamQuality} текущее качество воспроизведения
     * @return {@link QualitySettingsDialog} возвращает созданный диалог
     */
    public static QualitySettingsDialog newInstance(StreamQuality selectedQuality) {
        QualitySettingsDialog f = new QualitySettingsDialog();
        Bundle args = new Bundle();
        // Stored as Serializable under the same key that onCreateDialog reads.
        args.putSerializable("key_selected_quality", selectedQuality);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Sets quality from whichever box changed, then unchecks the other box with its listener
        // removed, so that uncheck does not re-enter this method and overwrite quality. Example:
        // with sq checked, the user checks hq, so quality becomes hq and sq is cleared without a
        // second callback.
        switch (buttonView.getId()) {
            case R.id.cb_sq:
                quality = StreamQuality.sq;

                cbHQ.setOnCheckedChangeListener(null);
                cbHQ.setChecked(false);
                cbHQ.setOnCheckedChangeListener(this);
                break;
            case R.id.cb_hq:
                quality = StreamQuality.hq;

                cbSQ.setOnCheckedChangeListener(null);
                cbSQ.setChecked(false);
                cbSQ.setOnCheckedChangeListener(this);
                break;
        }
    }

    /**
     * Интерфейс для перехвата события изменения качества воспроизведения
     */
    public interface IQualityChangeListener {

        /**
         * Метод будет вызван при согласии на изменение качества воспроизведения
         *
         * @param quality {@link StreamQuality} качество, которое нужно установить
         */
        void onQualityChange(StreamQuality quality);
    }

}
