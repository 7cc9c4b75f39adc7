/*
 * Gives Moxy a new SplashView$$State for SplashPresenter; that state object records the
 * presenter's view commands and replays them.
 */
package tv.federal.ui.splash.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.splash.views.SplashView$$State;

public class SplashPresenter$$ViewStateProvider extends ViewStateProvider {
  public MvpViewState<? extends MvpView> getViewState() {
    return new SplashView$$State();
  }
}
