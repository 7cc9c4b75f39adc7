/*
 * Queues and forwards ValvoroPlayerView calls for Moxy. Each method wraps its arguments in a
 * ViewCommand and gives it to viewCommands.beforeApply. It stops if no view is attached; otherwise
 * it calls every attached view and then calls afterApply. Scale, program, logo, next-source button
 * and favorite use AddToEndSingleStrategy, so only the latest value of each is kept and re-applied
 * when a view attaches. Pause, resume and both error calls use OneExecutionStateStrategy and are
 * delivered once. The viewCommands queue and views set inherited from MvpViewState are the only
 * shared state.
 */
package tv.federal.ui.player.views;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

import tv.federal.ui.player.models.ProgramModel;

public class ValvoroPlayerView$$State extends MvpViewState<ValvoroPlayerView> implements ValvoroPlayerView {

    /**
     * Calling onSetScale(1.5f) then onSetScale(2f) while detached leaves just the 2f command
     * queued, because AddToEndSingleStrategy removes the earlier command of the same type before
     * adding the new one.
     */
    @Override
    public void onSetScale(Float scale) {
        OnSetScaleCommand onSetScaleCommand = new OnSetScaleCommand(scale);
        // beforeApply must come before the attach check so the value is stored even when no view
        // exists to receive it now.
        viewCommands.beforeApply(onSetScaleCommand);

        if (hasNotView()) {
            return;
        }

        for (ValvoroPlayerView view : views) {
            view.onSetScale(scale);
        }

        // AddToEndSingle commands stay in the queue after afterApply, so a view that attaches
        // later receives the latest value again.
        viewCommands.afterApply(onSetScaleCommand);
    }

    @Override
    public void setProgram(ProgramModel programModel) {
        SetProgramCommand setProgramCommand = new SetProgramCommand(programModel);
        viewCommands.beforeApply(setProgramCommand);

        if (hasNotView()) {
            return;
        }

        for (ValvoroPlayerView view : views) {
            view.setProgram(programModel);
        }

        viewCommands.afterApply(setProgramCommand);
    }

    @Override
    public void onSetChannelLogo(String channelLogoUrl) {
        OnSetChannelLogoCommand onSetChannelLogoCommand = new OnSetChannelLogoCommand(channelLogoUrl);
        viewCommands.beforeApply(onSetChannelLogoCommand);

        if (hasNotView()) {
            return;
        }

        for (ValvoroPlayerView view : views) {
            view.onSetChannelLogo(channelLogoUrl);
        }

        viewCommands.afterApply(onSetChannelLogoCommand);
    }

    @Override
    public void setNextSourceBtnVisibility(boolean isVisible) {
        SetNextSourceBtnVisibilityCommand setNextSourceBtnVisibilityCommand = new SetNextSourceBtnVisibilityCommand(isVisible);
        viewCommands.beforeApply(setNextSourceBtnVisibilityCommand);

        if (hasNotView()) {
            return;
        }

        for (ValvoroPlayerView view : views) {
            view.setNextSourceBtnVisibility(isVisible);
        }

        viewCommands.afterApply(setNextSourceBtnVisibilityCommand);
    }

    /**
     * One-shot: a pause issued while detached is applied to the next view that attaches and then
     * dropped, so a later re-attach does not pause again.
     */
    @Override
    public void pausePlayer() {
        PausePlayerCommand pausePlayerCommand = new PausePlayerCommand();
        viewCommands.beforeApply(pausePlayerCommand);

        if (hasNotView()) {
            return;
        }

        for (ValvoroPlayerView view : views) {
            view.pausePlayer();
        }

        viewCommands.afterApply(pausePlayerCommand);
    }

    @Override
    public void resumePlayer(int channelID) {
        ResumePlayerCommand resumePlayerCommand = new ResumePlayerCommand(channelID);
        viewCommands.beforeApply(resumePlayerCommand);

        if (hasNotView()) {
            return;
        }

        for (ValvoroPlayerView view : views) {
            view.resumePlayer(channelID);
        }

        viewCommands.afterApply(resumePlayerCommand);
    }

    @Override
    public void setFavorite(boolean isFavorite) {
        SetFavoriteCommand setFavoriteCommand = new SetFavoriteCommand(isFavorite);
        viewCommands.beforeApply(setFavoriteCommand);

        if (hasNotView()) {
            return;
        }

        for (ValvoroPlayerView view : views) {
            view.setFavorite(isFavorite);
        }

        viewCommands.afterApply(setFavoriteCommand);
    }

    public class OnSetScaleCommand extends ViewCommand<ValvoroPlayerView> {
        /**
         * Boxed Float, so a null scale passes to the view unchanged.
         */
        public final Float scale;

        OnSetScaleCommand(Float scale) {
            super("onSetScale", AddToEndSingleStrategy.class);
            this.scale = scale;
        }

        @Override
        public void apply(ValvoroPlayerView mvpView) {
            mvpView.onSetScale(scale);
        }
    }

    public class SetProgramCommand extends ViewCommand<ValvoroPlayerView> {
        public final ProgramModel programModel;

        SetProgramCommand(ProgramModel programModel) {
            super("setProgram", AddToEndSingleStrategy.class);
            this.programModel = programModel;
        }

        @Override
        public void apply(ValvoroPlayerView mvpView) {
            mvpView.setProgram(programModel);
        }
    }

    public class OnSetChannelLogoCommand extends ViewCommand<ValvoroPlayerView> {
        public final String channelLogoUrl;

        OnSetChannelLogoCommand(String channelLogoUrl) {
            super("onSetChannelLogo", AddToEndSingleStrategy.class);
            this.channelLogoUrl = channelLogoUrl;
        }

        @Override
        public void apply(ValvoroPlayerView mvpView) {
            mvpView.onSetChannelLogo(channelLogoUrl);
        }
    }

    public class SetNextSourceBtnVisibilityCommand extends ViewCommand<ValvoroPlayerView> {
        public final boolean isVisible;

        SetNextSourceBtnVisibilityCommand(boolean isVisible) {
            super("setNextSourceBtnVisibility", AddToEndSingleStrategy.class);
            this.isVisible = isVisible;
        }

        @Override
        public void apply(ValvoroPlayerView mvpView) {
            mvpView.setNextSourceBtnVisibility(isVisible);
        }
    }

    public class PausePlayerCommand extends ViewCommand<ValvoroPlayerView> {
        PausePlayerCommand() {
            super("pausePlayer", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(ValvoroPlayerView mvpView) {
            mvpView.pausePlayer();
        }
    }

    public class ResumePlayerCommand extends ViewCommand<ValvoroPlayerView> {
        public final int channelID;

        ResumePlayerCommand(int channelID) {
            super("resumePlayer", OneExecutionStateStrategy.class);
            this.channelID = channelID;
        }

        @Override
        public void apply(ValvoroPlayerView mvpView) {
            mvpView.resumePlayer(channelID);
        }
    }

    public class SetFavoriteCommand extends ViewCommand<ValvoroPlayerView> {
        public final boolean isFavorite;

        SetFavoriteCommand(boolean isFavorite) {
            super("setFavorite", AddToEndSingleStrategy.class);
            this.isFavorite = isFavorite;
        }

        @Override
        public void apply(ValvoroPlayerView mvpView) {
            mvpView.setFavorite(isFavorite);
        }
    }

    /**
     * Both error commands use the tag onShowError and one-shot delivery, so an error raised while
     * detached is shown once when a view attaches.
     */
    public class OnShowErrorCommand extends ViewCommand<ValvoroPlayerView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(ValvoroPlayerView mvpView) {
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

        for (ValvoroPlayerView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    public class OnShowError1Command extends ViewCommand<ValvoroPlayerView> {
        public final int resId;

        OnShowError1Command(int resId) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(ValvoroPlayerView mvpView) {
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

        for (ValvoroPlayerView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
