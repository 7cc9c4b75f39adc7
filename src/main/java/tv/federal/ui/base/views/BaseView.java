/*
 * Base Moxy view that reports errors by resource id or text.
 */
package tv.federal.ui.base.views;

import moxy.MvpView;

public interface BaseView extends MvpView {
    void onShowError(int resId);

    void onShowError(String msg);

}
