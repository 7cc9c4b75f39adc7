package tv.federal.ui.base.activities;

import moxy.MvpAppCompatActivity;

import tv.federal.ui.base.dialogs.ErrorDialog;
import tv.federal.ui.base.views.BaseView;

/**
 * Base of the app's screens: errors from a presenter are shown in an ErrorDialog.
 */
public class BaseActivity extends MvpAppCompatActivity implements BaseView {

    /**
     * Resolves the resource here so both overloads share one path: the hop to the UI thread and
     * the dialog below.
     */
    @Override
    public void onShowError(int resId) {
        onShowError(getString(resId));
    }

    @Override
    public void onShowError(String msg) {
        // Presenters may report from a background thread.
        runOnUiThread(() -> ErrorDialog.newInstance(msg).show(getSupportFragmentManager(), ErrorDialog.TAG));
    }
}
