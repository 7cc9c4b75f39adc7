/*
 * Tells Moxy which state class backs ValvoroPlayerPresenter. Each getViewState call builds a
 * separate ValvoroPlayerView$$State, so no command queue is shared between calls.
 */
package tv.federal.ui.player.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.player.views.ValvoroPlayerView$$State;

/**
 * Gives Moxy a fresh ValvoroPlayerView state for each presenter.
 */
public class ValvoroPlayerPresenter$$ViewStateProvider extends ViewStateProvider {
    public ValvoroPlayerPresenter$$ViewStateProvider() {
    }

    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new ValvoroPlayerView$$State();
    }
}
