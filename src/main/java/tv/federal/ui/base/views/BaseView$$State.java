/*
 * Moxy view-state proxy for BaseView that presenters call in place of the real views. Each error
 * call is wrapped in a command and registered in the shared command queue before it is delivered
 * to every attached view. With the one-execution strategy, a command that reaches no view stays
 * queued for the next attach, and one that is delivered is removed once applied.
 */
package tv.federal.ui.base.views;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.strategy.OneExecutionStateStrategy;
import moxy.viewstate.ViewCommand;

// MvpView Generator, don't change!
@SuppressWarnings({
        "WeakerAccess",
        "unchecked"
})
public class BaseView$$State extends MvpViewState<BaseView> implements BaseView {

  public class OnShowErrorCommand extends ViewCommand<BaseView> {
    public final String message;

    OnShowErrorCommand(String message) {
      // Both overloads use the tag "onShowError", so the two command types share one tag in the
      // queue.
      super("onShowError", OneExecutionStateStrategy.class);
      this.message = message;
    }

    public void apply(BaseView mvpView) {
      mvpView.onShowError(message);
    }
  }

  @Override
  public void onShowError(String message) {
    OnShowErrorCommand onShowErrorCommand = new OnShowErrorCommand(message);
    // Registering before the attach check keeps the command available for replay if no view is
    // attached yet.
    viewCommands.beforeApply(onShowErrorCommand);

    if (hasNotView()) {
      return;
    }

    for (BaseView mvpView : views) {
      mvpView.onShowError(message);
    }

    // Runs only after a live delivery, which lets the strategy drop a command that has already
    // been shown.
    viewCommands.afterApply(onShowErrorCommand);
  }

  public class OnShowError1Command extends ViewCommand<BaseView> {
    public final int resId;

    OnShowError1Command(int resId) {
      super("onShowError", OneExecutionStateStrategy.class);
      this.resId = resId;
    }

    public void apply(BaseView mvpView) {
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

    for (BaseView mvpView : views) {
      mvpView.onShowError(resId);
    }

    viewCommands.afterApply(onShowError1Command);
  }
}
