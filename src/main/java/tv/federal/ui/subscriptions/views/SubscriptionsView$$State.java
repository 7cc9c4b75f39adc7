/*
 * Moxy view state for SubscriptionsView. Each method wraps its call in a command, records it in
 * the command queue, then forwards it to every attached view, and queued commands are replayed to
 * views that attach later. The row list uses AddToEndSingleStrategy, so only the latest list is
 * kept and replayed on reattach. Both error overloads use OneExecutionStateStrategy, so each error
 * is delivered once and then dropped.
 */
package tv.federal.ui.subscriptions.views;

import java.util.List;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.strategy.OneExecutionStateStrategy;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;

import tv.federal.ui.subscriptions.models.SubscriptionViewModel;

public class SubscriptionsView$$State extends MvpViewState<SubscriptionsView> implements SubscriptionsView {
  @Override
  public void onShowSubscriptions(List<SubscriptionViewModel> subscriptionViewModels) {
    SubscriptionsView$$State.OnShowSubscriptionsCommand onShowSubscriptionsCommand = new SubscriptionsView$$State.OnShowSubscriptionsCommand(subscriptionViewModels);
    // The command is recorded before delivery, so it still reaches a later view when none is
    // attached now.
    viewCommands.beforeApply(onShowSubscriptionsCommand);

    if (hasNotView()) {
        return;
    }

    for (SubscriptionsView view : views) {
      view.onShowSubscriptions(subscriptionViewModels);
    }

    // For the row list this keeps the command queued; for the error commands the matching call
    // removes them once delivered.
    viewCommands.afterApply(onShowSubscriptionsCommand);
  }

  public class OnShowSubscriptionsCommand extends ViewCommand<SubscriptionsView> {
    public final List<SubscriptionViewModel> subscriptionViewModels;

    OnShowSubscriptionsCommand(List<SubscriptionViewModel> subscriptionViewModels) {
      super("onShowSubscriptions", AddToEndSingleStrategy.class);
      this.subscriptionViewModels = subscriptionViewModels;
    }

    @Override
    public void apply(SubscriptionsView mvpView) {
      mvpView.onShowSubscriptions(subscriptionViewModels);
    }
  }

    /**
     * Shares the "onShowError" tag with OnShowError1Command; the two differ only in carrying text
     * or a string resource id.
     */
    public class OnShowErrorCommand extends ViewCommand<SubscriptionsView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(SubscriptionsView mvpView) {
            mvpView.onShowError(message);
        }
    }

    @Override
    public void onShowError(String message) {
        OnShowErrorCommand onShowErrorCommand = new OnShowErrorCommand(message);
        viewCommands.beforeApply(onShowErrorCommand);

        if (hasNotView()) {
            return;
        }

        for (SubscriptionsView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    public class OnShowError1Command extends ViewCommand<SubscriptionsView> {
        public final int resId;

        OnShowError1Command(int resId) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(SubscriptionsView mvpView) {
            mvpView.onShowError(resId);
        }
    }

    @Override
    public void onShowError(int resId) {
        OnShowError1Command onShowError1Command = new OnShowError1Command(resId);
        viewCommands.beforeApply(onShowError1Command);

        if (hasNotView()) {
            return;
        }

        for (SubscriptionsView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
