/*
 * Gives Moxy the view state that queues and replays SubscriptionsView commands for this presenter.
 */
package tv.federal.ui.subscriptions.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.subscriptions.views.SubscriptionsView$$State;

// Generated code from Moxy. Do not modify!
public class SubscriptionsPresenter$$ViewStateProvider extends ViewStateProvider {
  @Override
  public MvpViewState<? extends MvpView> getViewState() {
    return new SubscriptionsView$$State();
  }
}
