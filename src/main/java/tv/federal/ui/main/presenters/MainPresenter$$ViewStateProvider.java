/*
 * Moxy asks this provider for a new MainView$$State, which records view commands and replays them
 * to attached views.
 */
package tv.federal.ui.main.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.main.views.MainView$$State;

public class MainPresenter$$ViewStateProvider extends ViewStateProvider {
  public MvpViewState<? extends MvpView> getViewState() {
    return new MainView$$State();
  }
}
