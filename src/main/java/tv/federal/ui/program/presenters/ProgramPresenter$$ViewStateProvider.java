/*
 * Hands Moxy a new ProgramView$$State each time it is asked, the view state behind
 * ProgramPresenter's getViewState() calls.
 */
package tv.federal.ui.program.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.program.views.ProgramView$$State;

public class ProgramPresenter$$ViewStateProvider extends ViewStateProvider {

    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new ProgramView$$State();
    }
}
