/*
 * Moxy gets the presenter's view state from here; each call returns a new BaseView$$State.
 */
package tv.federal.ui.base.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.base.views.BaseView$$State;

public class BasePresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new BaseView$$State();
    }
}
