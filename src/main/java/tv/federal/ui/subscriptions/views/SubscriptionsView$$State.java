package tv.federal.ui.subscriptions.views;

import java.util.List;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;

import tv.federal.ui.subscriptions.models.SubscriptionViewModel;

public class SubscriptionsView$$State extends MvpViewState<SubscriptionsView> implements SubscriptionsView {
  @Override
  public void onShowSubscriptions(List<SubscriptionViewModel> subscriptionViewModels) {
    SubscriptionsView$$State.OnShowSubscriptionsCommand onShowSubscriptionsCommand = new SubscriptionsView$$State.OnShowSubscriptionsCommand(subscriptionViewModels);
    // Recorded before the no-view check, so a call made with no view attached is still replayed on
    // attach.
    viewCommands.beforeApply(onShowSubscriptionsCommand);

    if (hasNotView()) {
        return;
    }

    for (SubscriptionsView view : views) {
      view.onShowSubscriptions(subscriptionViewModels);
    }

    viewCommands.afterApply(onShowSubscriptionsCommand);
  }

  public class OnShowSubscriptionsCommand extends ViewCommand<SubscriptionsView> {
    public final List<SubscriptionViewModel> subscriptionViewModels;

    OnShowSubscriptionsCommand(List<SubscriptionViewModel> subscriptionViewModels) {
      // AddToEndSingleStrategy keeps only the latest such command, so reattach shows just the
      // newest list.
      super("onShowSubscriptions", AddToEndSingleStrategy.class);
      this.subscriptionViewModels = subscriptionViewModels;
    }

    @Override
    public void apply(SubscriptionsView mvpView) {
      mvpView.onShowSubscriptions(subscriptionViewModels);
    }
  }
}
