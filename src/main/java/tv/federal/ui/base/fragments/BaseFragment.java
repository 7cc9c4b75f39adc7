package tv.federal.ui.base.fragments;

import moxy.MvpAppCompatFragment;

import tv.federal.ui.base.dialogs.ErrorDialog;
import tv.federal.ui.base.views.BaseView;

/**
 * Base of the app's fragments: errors from a presenter are shown in an ErrorDialog.
 */
public class BaseFragment extends MvpAppCompatFragment implements BaseView {

    /**
     * getString needs an attached fragment; called while detached it throws instead of showing
     * anything.
     */
    @Override
    public void onShowError(int resId) {
        onShowError(getString(resId));
    }

    /**
     * requireActivity throws if the fragment is already detached when the error arrives.
     */
    @Override
    public void onShowError(String msg) {
        // Presenters may report from a background thread.
        requireActivity().runOnUiThread(() -> ErrorDialog.newInstance(msg).show(getParentFragmentManager(), ErrorDialog.TAG));
    }
}
