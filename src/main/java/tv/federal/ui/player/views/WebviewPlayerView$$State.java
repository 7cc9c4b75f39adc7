/*
 * Moxy view state for WebviewPlayerView. Each call becomes a ViewCommand that viewCommands records
 * via beforeApply. The call goes to every attached view when one exists, and afterApply then hands
 * the command back to its strategy. launchWebView and both onShowError overloads run once, while
 * scale and favorite keep only their latest value and are re-applied whenever a view attaches.
 */
package tv.federal.ui.player.views;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

public class WebviewPlayerView$$State extends MvpViewState<WebviewPlayerView> implements WebviewPlayerView {

    @Override
    public void launchWebView(String url) {
        LaunchWebViewCommand launchWebViewCommand = new LaunchWebViewCommand(url);
        viewCommands.beforeApply(launchWebViewCommand);

        // Returning before afterApply keeps one-shot commands queued until a view attaches.
        if (hasNotView()) {
            return;
        }

        for (WebviewPlayerView view : views) {
            view.launchWebView(url);
        }

        viewCommands.afterApply(launchWebViewCommand);
    }

    @Override
    public void onSetScale(Float scale) {
        OnSetScaleCommand onSetScaleCommand = new OnSetScaleCommand(scale);
        viewCommands.beforeApply(onSetScaleCommand);

        if (hasNotView()) {
            return;
        }

        for (WebviewPlayerView view : views) {
            view.onSetScale(scale);
        }

        viewCommands.afterApply(onSetScaleCommand);
    }

    /**
     * setFavorite(true) followed by setFavorite(false) leaves only the false command, which a
     * newly attached view receives on restore.
     */
    @Override
    public void setFavorite(boolean isFavorite) {
        SetFavoriteCommand setFavoriteCommand = new SetFavoriteCommand(isFavorite);
        viewCommands.beforeApply(setFavoriteCommand);

        if (hasNotView()) {
            return;
        }

        for (WebviewPlayerView view : views) {
            view.setFavorite(isFavorite);
        }

        viewCommands.afterApply(setFavoriteCommand);
    }

    public class LaunchWebViewCommand extends ViewCommand<WebviewPlayerView> {
        public final String url;

        LaunchWebViewCommand(String url) {
            super("launchWebView", OneExecutionStateStrategy.class);
            this.url = url;
        }

        @Override
        public void apply(WebviewPlayerView mvpView) {
            mvpView.launchWebView(url);
        }
    }

    public class OnSetScaleCommand extends ViewCommand<WebviewPlayerView> {
        public final Float scale;

        OnSetScaleCommand(Float scale) {
            super("onSetScale", AddToEndSingleStrategy.class);
            this.scale = scale;
        }

        @Override
        public void apply(WebviewPlayerView mvpView) {
            mvpView.onSetScale(scale);
        }
    }

    public class SetFavoriteCommand extends ViewCommand<WebviewPlayerView> {
        public final boolean isFavorite;

        SetFavoriteCommand(boolean isFavorite) {
            super("setFavorite", AddToEndSingleStrategy.class);
            this.isFavorite = isFavorite;
        }

        @Override
        public void apply(WebviewPlayerView mvpView) {
            mvpView.setFavorite(isFavorite);
        }
    }

    public class OnShowErrorCommand extends ViewCommand<WebviewPlayerView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(WebviewPlayerView mvpView) {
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

        for (WebviewPlayerView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    public class OnShowError1Command extends ViewCommand<WebviewPlayerView> {
        public final int resId;

        OnShowError1Command(int resId) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(WebviewPlayerView mvpView) {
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

        for (WebviewPlayerView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
