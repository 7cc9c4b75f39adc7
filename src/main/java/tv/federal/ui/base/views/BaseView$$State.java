package tv.federal.ui.base.views;

import moxy.viewstate.MvpViewState;

// MvpView Generator, don't change!
@SuppressWarnings({
        "WeakerAccess",
        "unchecked"
})
public class BaseView$$State extends MvpViewState<BaseView> implements BaseView {
}
