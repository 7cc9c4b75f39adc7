/*
 * The splash screen contract that the presenter drives through the generated state class; the
 * annotation makes every call one-shot, and the error methods come from BaseView.
 */
package tv.federal.ui.splash.views;

import java.io.File;

import moxy.viewstate.strategy.OneExecutionStateStrategy;
import moxy.viewstate.strategy.StateStrategyType;

import tv.federal.data.responses.Channels;
import tv.federal.ui.base.views.BaseView;

@StateStrategyType(OneExecutionStateStrategy.class)
public interface SplashView extends BaseView {
    void onOpenMainScreen(Channels channelsResponse, int channelId, boolean showFullScreenAd);
    void showUpdateDialog(boolean canSkip);
    void openApk(File apk);
    void setShowProgressDialog(boolean isShow);
    void setDownloadProgress(int percent);
}
