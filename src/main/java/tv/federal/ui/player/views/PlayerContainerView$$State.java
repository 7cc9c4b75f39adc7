/*
 * Records each call made on a PlayerContainerView as a Moxy ViewCommand and forwards it to every
 * attached view, so a presenter can call view methods whether or not a screen is attached. Each
 * public method builds its command and hands it to viewCommands.beforeApply so the command's
 * strategy can queue it. It returns early when no view is attached; otherwise it calls the same
 * method on each view and then calls afterApply so the strategy can drop commands meant to run
 * only once. The nested command classes hold the arguments and replay them through apply when Moxy
 * restores state onto a newly attached view.
 */
package tv.federal.ui.player.views;

import java.util.ArrayList;
import java.util.List;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.OneExecutionStateStrategy;
import moxy.viewstate.strategy.SkipStrategy;

public class PlayerContainerView$$State extends MvpViewState<PlayerContainerView> implements PlayerContainerView {

    /**
     * SkipStrategy means the ad request is never queued: with no view attached it is simply lost
     * rather than replayed later, so callers cannot rely on it reaching a screen that attaches
     * afterwards.
     */
    @Override
    public void showAd(boolean isPlayerPendingToFinish) {
        ShowAdCommand showAdCommand = new ShowAdCommand(isPlayerPendingToFinish);
        // Called before the hasNotView check so queueing strategies record the command even when
        // nothing is attached; moving it below the early return would lose one-shot commands
        // issued while the screen is detached.
        viewCommands.beforeApply(showAdCommand);

        // With no view the method stops before afterApply, which leaves a
        // OneExecutionStateStrategy command waiting in the queue until a view attaches.
        if (hasNotView()) {
            return;
        }

        for (PlayerContainerView view : views) {
            view.showAd(isPlayerPendingToFinish);
        }

        // afterApply runs only after every current view has received the call, letting the
        // strategy remove commands that must not be replayed on the next attach.
        viewCommands.afterApply(showAdCommand);
    }

    @Override
    public void closePlayer() {
        ClosePlayerCommand closePlayerCommand = new ClosePlayerCommand();
        viewCommands.beforeApply(closePlayerCommand);

        if (hasNotView()) {
            return;
        }

        for (PlayerContainerView view : views) {
            view.closePlayer();
        }

        viewCommands.afterApply(closePlayerCommand);
    }

    @Override
    public void onNextClick(boolean byUser) {
        OnNextClickCommand onNextClickCommand = new OnNextClickCommand(byUser);
        viewCommands.beforeApply(onNextClickCommand);

        if (hasNotView()) {
            return;
        }

        for (PlayerContainerView view : views) {
            view.onNextClick(byUser);
        }

        viewCommands.afterApply(onNextClickCommand);
    }

    /**
     * Also one-shot, so the channel list and first-channel ad tags are delivered once and are not
     * restored when the view is later recreated.
     */
    @Override
    public void setChannels(List channels, int selectedChannelPosition, boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList firstChannelMidRollTags) {
        SetChannelsCommand setChannelsCommand = new SetChannelsCommand(channels, selectedChannelPosition, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        viewCommands.beforeApply(setChannelsCommand);

        if (hasNotView()) {
            return;
        }

        for (PlayerContainerView view : views) {
            view.setChannels(channels, selectedChannelPosition, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        }

        viewCommands.afterApply(setChannelsCommand);
    }

    @Override
    public void finishPlayer() {
        FinishPlayerCommand finishPlayerCommand = new FinishPlayerCommand();
        viewCommands.beforeApply(finishPlayerCommand);

        if (hasNotView()) {
            return;
        }

        for (PlayerContainerView view : views) {
            view.finishPlayer();
        }

        viewCommands.afterApply(finishPlayerCommand);
    }

    public class ShowAdCommand extends ViewCommand<PlayerContainerView> {
        public final boolean isPlayerPendingToFinish;

        ShowAdCommand(boolean isPlayerPendingToFinish) {
            super("showAd", SkipStrategy.class);
            this.isPlayerPendingToFinish = isPlayerPendingToFinish;
        }

        @Override
        public void apply(PlayerContainerView mvpView) {
            mvpView.showAd(isPlayerPendingToFinish);
        }
    }

    public class ClosePlayerCommand extends ViewCommand<PlayerContainerView> {
        ClosePlayerCommand() {
            super("closePlayer", SkipStrategy.class);
        }

        @Override
        public void apply(PlayerContainerView mvpView) {
            mvpView.closePlayer();
        }
    }

    public class OnNextClickCommand extends ViewCommand<PlayerContainerView> {
        public final boolean byUser;

        OnNextClickCommand(boolean byUser) {
            super("onNextClick", OneExecutionStateStrategy.class);
            this.byUser = byUser;
        }

        @Override
        public void apply(PlayerContainerView mvpView) {
            mvpView.onNextClick(byUser);
        }
    }

    public class SetChannelsCommand extends ViewCommand<PlayerContainerView> {
        /**
         * The constructor stores these references directly, so any later change to the caller's
         * lists is visible if the command is applied from the queue.
         */
        public final List channels;
        public final int selectedChannelPosition;
        public final boolean showFirstChannelAd;
        public final String firstChannelPreRollTag;
        public final ArrayList firstChannelMidRollTags;

        SetChannelsCommand(List channels, int selectedChannelPosition, boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList firstChannelMidRollTags) {
            super("setChannels", OneExecutionStateStrategy.class);
            this.channels = channels;
            this.selectedChannelPosition = selectedChannelPosition;
            this.showFirstChannelAd = showFirstChannelAd;
            this.firstChannelPreRollTag = firstChannelPreRollTag;
            this.firstChannelMidRollTags = firstChannelMidRollTags;
        }

        @Override
        public void apply(PlayerContainerView mvpView) {
            mvpView.setChannels(channels, selectedChannelPosition, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        }
    }

    public class FinishPlayerCommand extends ViewCommand<PlayerContainerView> {
        FinishPlayerCommand() {
            super("finishPlayer", SkipStrategy.class);
        }

        @Override
        public void apply(PlayerContainerView mvpView) {
            mvpView.finishPlayer();
        }
    }

    /**
     * Shares the tag onShowError with OnShowError1Command, which carries the int overload; both
     * are one-shot, so an error raised while detached is shown once on the next attach.
     */
    public class OnShowErrorCommand extends ViewCommand<PlayerContainerView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(PlayerContainerView mvpView) {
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

        for (PlayerContainerView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    public class OnShowError1Command extends ViewCommand<PlayerContainerView> {
        public final int resId;

        OnShowError1Command(int resId) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(PlayerContainerView mvpView) {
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

        for (PlayerContainerView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
