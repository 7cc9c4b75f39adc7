/*
 * Stands between a presenter and its NativePlayerView instances. Each view method wraps its
 * arguments in a command, records it in viewCommands, forwards the call to every attached view,
 * and then lets the queue drop or keep the command. The strategy each command hands to ViewCommand
 * decides what survives. One-shot events such as closeChannel, showQualitySettings, setMute and
 * the errors use OneExecutionStateStrategy. Lasting state such as logo, program, scale and
 * favorite uses AddToEndSingleStrategy. While no view is attached, commands wait in the queue and
 * Moxy replays them through apply once a view attaches.
 */
package tv.federal.ui.player.views;

import com.google.android.exoplayer2.ExoPlayer;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

import tv.federal.data.models.StreamQuality;
import tv.federal.ui.player.models.ProgramModel;

public class NativePlayerView$$State extends MvpViewState<NativePlayerView> implements NativePlayerView {
    @Override
    public void onAttachPlayerToView(ExoPlayer exoPlayer) {
        OnAttachPlayerToViewCommand onAttachPlayerToViewCommand = new OnAttachPlayerToViewCommand(exoPlayer);
        // Queuing comes before the attached-view check, so the command is kept even with no view
        // and can be replayed on attach.
        viewCommands.beforeApply(onAttachPlayerToViewCommand);

        // Returning here skips afterApply. The command therefore stays queued, and even this
        // one-shot command runs when a view later attaches.
        if (hasNotView()) {
            return;
        }

        // views holds the currently attached views; each one receives the same ExoPlayer.
        for (NativePlayerView view : views) {
            view.onAttachPlayerToView(exoPlayer);
        }

        // afterApply lets OneExecutionStateStrategy remove the command now that it has run, so
        // reattaching does not attach the player again.
        viewCommands.afterApply(onAttachPlayerToViewCommand);
    }

    @Override
    public void showValvoroLogo() {
        // Carries no arguments. Being one-shot, a view attaching after delivery does not get the
        // logo call again.
        ShowValvoroLogoCommand showValvoroLogoCommand = new ShowValvoroLogoCommand();
        viewCommands.beforeApply(showValvoroLogoCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.showValvoroLogo();
        }

        viewCommands.afterApply(showValvoroLogoCommand);
    }

    @Override
    public void setChannelLogo(String channelImage) {
        // AddToEndSingleStrategy drops any earlier logo command of this class, so a view that
        // attaches later receives only the last URL passed here.
        SetChannelLogoCommand setChannelLogoCommand = new SetChannelLogoCommand(channelImage);
        viewCommands.beforeApply(setChannelLogoCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.setChannelLogo(channelImage);
        }

        viewCommands.afterApply(setChannelLogoCommand);
    }

    @Override
    public void setProgram(ProgramModel program) {
        // However many programs arrive while detached, only the newest SetProgramCommand stays
        // queued, so an attaching view gets just the latest ProgramModel.
        SetProgramCommand setProgramCommand = new SetProgramCommand(program);
        viewCommands.beforeApply(setProgramCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.setProgram(program);
        }

        viewCommands.afterApply(setProgramCommand);
    }

    @Override
    public void setMute(boolean mute) {
        // Unlike the logo, mute is one-shot, so once delivered it is not replayed to views that
        // attach later.
        SetMuteCommand setMuteCommand = new SetMuteCommand(mute);
        viewCommands.beforeApply(setMuteCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.setMute(mute);
        }

        viewCommands.afterApply(setMuteCommand);
    }

    @Override
    public void onShowQualitySettings(boolean show) {
        // This boolean visibility flag is kept and replayed, while showQualitySettings with a
        // quality below is one-shot.
        OnShowQualitySettingsCommand onShowQualitySettingsCommand = new OnShowQualitySettingsCommand(show);
        viewCommands.beforeApply(onShowQualitySettingsCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.onShowQualitySettings(show);
        }

        viewCommands.afterApply(onShowQualitySettingsCommand);
    }

    @Override
    public void showQualitySettings(StreamQuality currentQuality) {
        // The StreamQuality reference is held only until the first delivery.
        ShowQualitySettingsCommand showQualitySettingsCommand = new ShowQualitySettingsCommand(currentQuality);
        viewCommands.beforeApply(showQualitySettingsCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.showQualitySettings(currentQuality);
        }

        viewCommands.afterApply(showQualitySettingsCommand);
    }

    @Override
    public void updateBuffering(int buffering) {
        // The int is stored in UpdateBufferingCommand's field playbackState; only the latest value
        // is kept for replay.
        UpdateBufferingCommand updateBufferingCommand = new UpdateBufferingCommand(buffering);
        viewCommands.beforeApply(updateBufferingCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.updateBuffering(buffering);
        }

        viewCommands.afterApply(updateBufferingCommand);
    }

    @Override
    public void showNextSourceButton(boolean show) {
        // Kept like the other AddToEndSingle commands, so button visibility survives a reattach.
        ShowNextSourceButtonCommand showNextSourceButtonCommand = new ShowNextSourceButtonCommand(show);
        viewCommands.beforeApply(showNextSourceButtonCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.showNextSourceButton(show);
        }

        viewCommands.afterApply(showNextSourceButtonCommand);
    }

    @Override
    public void onNextSource() {
        // One-shot, so switching source happens once and is not repeated on reattach.
        OnNextSourceCommand onNextSourceCommand = new OnNextSourceCommand();
        viewCommands.beforeApply(onNextSourceCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.onNextSource();
        }

        viewCommands.afterApply(onNextSourceCommand);
    }

    @Override
    public void setShowNextSourceTooltip(boolean show) {
        // The tooltip flag is one-shot, so a later view attach does not show or hide the tooltip
        // again.
        SetShowNextSourceTooltipCommand setShowNextSourceTooltipCommand = new SetShowNextSourceTooltipCommand(show);
        viewCommands.beforeApply(setShowNextSourceTooltipCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.setShowNextSourceTooltip(show);
        }

        viewCommands.afterApply(setShowNextSourceTooltipCommand);
    }

    @Override
    public void closeChannel() {
        CloseChannelCommand closeChannelCommand = new CloseChannelCommand();
        // Queued while detached, so a close requested with no view attached still runs once when a
        // view attaches.
        viewCommands.beforeApply(closeChannelCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.closeChannel();
        }

        viewCommands.afterApply(closeChannelCommand);
    }

    @Override
    public void onSetScale(Float scale) {
        // scale is a boxed Float, so a null value is queued and forwarded to views as it is.
        OnSetScaleCommand onSetScaleCommand = new OnSetScaleCommand(scale);
        viewCommands.beforeApply(onSetScaleCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.onSetScale(scale);
        }

        viewCommands.afterApply(onSetScaleCommand);
    }

    @Override
    public void setFavorite(boolean isFavorite) {
        // Only the latest favorite flag stays queued, so an attaching view shows the current
        // state.
        SetFavoriteCommand setFavoriteCommand = new SetFavoriteCommand(isFavorite);
        viewCommands.beforeApply(setFavoriteCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView view : views) {
            view.setFavorite(isFavorite);
        }

        viewCommands.afterApply(setFavoriteCommand);
    }

    /**
     * Holds the ExoPlayer reference while queued. The one-shot strategy drops the command after
     * the first run.
     */
    public class OnAttachPlayerToViewCommand extends ViewCommand<NativePlayerView> {
        public final ExoPlayer exoPlayer;

        OnAttachPlayerToViewCommand(ExoPlayer exoPlayer) {
            // The first argument is the command tag and the second is the strategy class Moxy uses
            // for this command.
            super("onAttachPlayerToView", OneExecutionStateStrategy.class);
            this.exoPlayer = exoPlayer;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.onAttachPlayerToView(exoPlayer);
        }
    }

    public class ShowValvoroLogoCommand extends ViewCommand<NativePlayerView> {
        ShowValvoroLogoCommand() {
            super("showValvoroLogo", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.showValvoroLogo();
        }
    }

    public class SetChannelLogoCommand extends ViewCommand<NativePlayerView> {
        /**
         * The constructor argument is the logo URL that the channel logo calls receive.
         */
        public final String logoUrl;

        SetChannelLogoCommand(String logoUrl) {
            super("setChannelLogo", AddToEndSingleStrategy.class);
            this.logoUrl = logoUrl;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.setChannelLogo(logoUrl);
        }
    }

    public class SetProgramCommand extends ViewCommand<NativePlayerView> {
        /**
         * The same ProgramModel instance is reused when the command is replayed.
         */
        public final ProgramModel programModel;

        SetProgramCommand(ProgramModel programModel) {
            super("setProgram", AddToEndSingleStrategy.class);
            this.programModel = programModel;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.setProgram(programModel);
        }
    }

    public class SetMuteCommand extends ViewCommand<NativePlayerView> {
        public final boolean isMuted;

        SetMuteCommand(boolean isMuted) {
            super("setMute", OneExecutionStateStrategy.class);
            this.isMuted = isMuted;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.setMute(isMuted);
        }
    }

    public class OnShowQualitySettingsCommand extends ViewCommand<NativePlayerView> {
        public final boolean isShow;

        OnShowQualitySettingsCommand(boolean isShow) {
            super("onShowQualitySettings", AddToEndSingleStrategy.class);
            this.isShow = isShow;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.onShowQualitySettings(isShow);
        }
    }

    public class ShowQualitySettingsCommand extends ViewCommand<NativePlayerView> {
        public final StreamQuality currentQuality;

        ShowQualitySettingsCommand(StreamQuality currentQuality) {
            super("showQualitySettings", OneExecutionStateStrategy.class);
            this.currentQuality = currentQuality;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.showQualitySettings(currentQuality);
        }
    }

    public class UpdateBufferingCommand extends ViewCommand<NativePlayerView> {
        /**
         * Holds the value that updateBuffering received.
         */
        public final int playbackState;

        UpdateBufferingCommand(int playbackState) {
            super("updateBuffering", AddToEndSingleStrategy.class);
            this.playbackState = playbackState;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.updateBuffering(playbackState);
        }
    }

    public class ShowNextSourceButtonCommand extends ViewCommand<NativePlayerView> {
        public final boolean isShow;

        ShowNextSourceButtonCommand(boolean isShow) {
            super("showNextSourceButton", AddToEndSingleStrategy.class);
            this.isShow = isShow;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.showNextSourceButton(isShow);
        }
    }

    public class OnNextSourceCommand extends ViewCommand<NativePlayerView> {
        OnNextSourceCommand() {
            super("onNextSource", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.onNextSource();
        }
    }

    public class SetShowNextSourceTooltipCommand extends ViewCommand<NativePlayerView> {
        public final boolean isShow;

        SetShowNextSourceTooltipCommand(boolean isShow) {
            super("setShowNextSourceTooltip", OneExecutionStateStrategy.class);
            this.isShow = isShow;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.setShowNextSourceTooltip(isShow);
        }
    }

    public class CloseChannelCommand extends ViewCommand<NativePlayerView> {
        CloseChannelCommand() {
            super("closeChannel", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.closeChannel();
        }
    }

    public class OnSetScaleCommand extends ViewCommand<NativePlayerView> {
        /**
         * May be null; apply forwards it unchanged.
         */
        public final Float scale;

        OnSetScaleCommand(Float scale) {
            super("onSetScale", AddToEndSingleStrategy.class);
            this.scale = scale;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.onSetScale(scale);
        }
    }

    public class SetFavoriteCommand extends ViewCommand<NativePlayerView> {
        public final boolean isFavorite;

        SetFavoriteCommand(boolean isFavorite) {
            super("setFavorite", AddToEndSingleStrategy.class);
            this.isFavorite = isFavorite;
        }

        @Override
        public void apply(NativePlayerView mvpView) {
            mvpView.setFavorite(isFavorite);
        }
    }

    /**
     * Command for the String overload of onShowError. It shares the tag "onShowError" with
     * OnShowError1Command, and both are one-shot.
     */
    public class OnShowErrorCommand extends ViewCommand<NativePlayerView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(NativePlayerView mvpView) {
            mvpView.onShowError(message);
        }
    }

    @Override
    public void onShowError(String message) {
        // Follows the same queue, deliver and afterApply order as the other methods.
        OnShowErrorCommand onShowErrorCommand = new OnShowErrorCommand(message);
        viewCommands.beforeApply(onShowErrorCommand);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    /**
     * Command for the int overload of onShowError; it carries a resource id instead of text.
     */
    public class OnShowError1Command extends ViewCommand<NativePlayerView> {
        public final int resId;

        OnShowError1Command(int resId) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(NativePlayerView mvpView) {
            mvpView.onShowError(resId);
        }
    }

    @Override
    public void onShowError(int resId) {
        // Java overloading sends an int argument here and a String argument to the method above,
        // and each builds its own command class.
        OnShowError1Command onShowError1Command = new OnShowError1Command(resId);
        viewCommands.beforeApply(onShowError1Command);

        if (hasNotView()) {
            return;
        }

        for (NativePlayerView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
