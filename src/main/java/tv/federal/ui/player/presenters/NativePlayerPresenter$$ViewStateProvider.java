/*
 * Gives Moxy a new NativePlayerView$$State whenever it asks this presenter's provider for a view
 * state object.
 */
package tv.federal.ui.player.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.player.views.NativePlayerView$$State;

public class NativePlayerPresenter$$ViewStateProvider extends ViewStateProvider {

	@Override
	public MvpViewState<? extends MvpView> getViewState() {
		return new NativePlayerView$$State();
	}
}
