/*
 * Supplies the view state for ChannelsPresenter: getViewState builds a new ChannelsView$$State,
 * which queues the presenter's view commands and replays them.
 */
package tv.federal.ui.channels.presenters;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;

import tv.federal.ui.channels.views.ChannelsView$$State;

public class ChannelsPresenter$$ViewStateProvider extends ViewStateProvider {
  @Override
  public MvpViewState<? extends MvpView> getViewState() {
    return new ChannelsView$$State();
  }
}
