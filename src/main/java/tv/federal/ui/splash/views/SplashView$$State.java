/*
 * Implements SplashView as a command recorder. Each view method wraps its arguments in a
 * ViewCommand, passes the command to the queue, then calls the same method on every attached view.
 * Every command uses the one-execution strategy, so Moxy keeps a command while no view is attached
 * and replays it when one attaches. Once applied, the command is removed and is not repeated on
 * later attaches. The presenter reaches these methods through getViewState().
 */
package tv.federal.ui.splash.views;

import java.io.File;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

import tv.federal.data.responses.Channels;

public class SplashView$$State extends MvpViewState<SplashView> implements SplashView {


  /**
   * Holds the call's arguments so that apply can replay the call later with the same values.
   */
  public class OnOpenMainScreenCommand extends ViewCommand<SplashView> {
    public final Channels channels;

    public final int channelId;

    public final boolean withAd;

    OnOpenMainScreenCommand(Channels channels, int channelId, boolean withAd) {
      super("onOpenMainScreen", OneExecutionStateStrategy.class);
      this.channels = channels;
      this.channelId = channelId;
      this.withAd = withAd;
    }

    public void apply(SplashView mvpView) {
      mvpView.onOpenMainScreen(channels, channelId, withAd);
    }
  }

  @Override
  public void onOpenMainScreen(Channels channels, int channelId, boolean withAd) {
    OnOpenMainScreenCommand onOpenMainScreenCommand = new OnOpenMainScreenCommand(channels, channelId, withAd);
    // Must run before the hasNotView check, because that is what keeps the command for a view that
    // attaches later.
    viewCommands.beforeApply(onOpenMainScreenCommand);

    // With no view attached, the command stays queued and afterApply is skipped, so it is not
    // dropped.
    if (hasNotView()) {
      return;
    }

    for (SplashView mvpView : views) {
      mvpView.onOpenMainScreen(channels, channelId, withAd);
    }

    // Marks the command as delivered, which under this strategy removes it from the queue.
    viewCommands.afterApply(onOpenMainScreenCommand);
  }

  /**
   * Same queue-then-deliver pattern as above, carrying whether the dialog may be skipped.
   */
  public class ShowUpdateDialogCommand extends ViewCommand<SplashView> {
    public final boolean canSkip;

    ShowUpdateDialogCommand(boolean canSkip) {
      super("showUpdateDialog", OneExecutionStateStrategy.class);
      this.canSkip = canSkip;
    }

    public void apply(SplashView mvpView) {
      mvpView.showUpdateDialog(canSkip);
    }
  }

  @Override
  public void showUpdateDialog(boolean canSkip) {
    ShowUpdateDialogCommand showUpdateDialogCommand = new ShowUpdateDialogCommand(canSkip);
    viewCommands.beforeApply(showUpdateDialogCommand);

    if (hasNotView()) {
      return;
    }

    for (SplashView mvpView : views) {
      mvpView.showUpdateDialog(canSkip);
    }

    viewCommands.afterApply(showUpdateDialogCommand);
  }

  /**
   * Carries the downloaded file; the presenter issues this from its background executor.
   */
  public class OpenApkCommand extends ViewCommand<SplashView> {
    public final File apkFile;

    OpenApkCommand(File apkFile) {
      super("openApk", OneExecutionStateStrategy.class);
      this.apkFile = apkFile;
    }

    public void apply(SplashView mvpView) {
      mvpView.openApk(apkFile);
    }
  }

  @Override
  public void openApk(File apkFile) {
    OpenApkCommand openApkCommand = new OpenApkCommand(apkFile);
    viewCommands.beforeApply(openApkCommand);

    if (hasNotView()) {
      return;
    }

    for (SplashView mvpView : views) {
      mvpView.openApk(apkFile);
    }

    viewCommands.afterApply(openApkCommand);
  }

  public class SetShowProgressDialogCommand extends ViewCommand<SplashView> {
    public final boolean isShow;

    SetShowProgressDialogCommand(boolean isShow) {
      super("setShowProgressDialog", OneExecutionStateStrategy.class);
      this.isShow = isShow;
    }

    public void apply(SplashView mvpView) {
      mvpView.setShowProgressDialog(isShow);
    }
  }

  @Override
  public void setShowProgressDialog(boolean isShow) {
    SetShowProgressDialogCommand setShowProgressDialogCommand = new SetShowProgressDialogCommand(isShow);
    viewCommands.beforeApply(setShowProgressDialogCommand);

    if (hasNotView()) {
      return;
    }

    for (SplashView mvpView : views) {
      mvpView.setShowProgressDialog(isShow);
    }

    viewCommands.afterApply(setShowProgressDialogCommand);
  }

  public class SetDownloadProgressCommand extends ViewCommand<SplashView> {
    public final int percent;

    SetDownloadProgressCommand(int percent) {
      super("setDownloadProgress", OneExecutionStateStrategy.class);
      this.percent = percent;
    }

    public void apply(SplashView mvpView) {
      mvpView.setDownloadProgress(percent);
    }
  }

  @Override
  public void setDownloadProgress(int percent) {
    SetDownloadProgressCommand setDownloadProgressCommand = new SetDownloadProgressCommand(percent);
    viewCommands.beforeApply(setDownloadProgressCommand);

    if (hasNotView()) {
      return;
    }

    for (SplashView mvpView : views) {
      mvpView.setDownloadProgress(percent);
    }

    viewCommands.afterApply(setDownloadProgressCommand);
  }

  public class OnShowErrorCommand extends ViewCommand<SplashView> {
    public final String message;

    OnShowErrorCommand(String message) {
      super("onShowError", OneExecutionStateStrategy.class);
      this.message = message;
    }

    public void apply(SplashView mvpView) {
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

    for (SplashView mvpView : views) {
      mvpView.onShowError(message);
    }

    viewCommands.afterApply(onShowErrorCommand);
  }

  /**
   * A separate class for the int overload; it shares the onShowError tag with the String version.
   */
  public class OnShowError1Command extends ViewCommand<SplashView> {
    public final int resId;

    OnShowError1Command(int resId) {
      super("onShowError", OneExecutionStateStrategy.class);
      this.resId = resId;
    }

    public void apply(SplashView mvpView) {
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

    for (SplashView mvpView : views) {
      mvpView.onShowError(resId);
    }

    viewCommands.afterApply(onShowError1Command);
  }
}
