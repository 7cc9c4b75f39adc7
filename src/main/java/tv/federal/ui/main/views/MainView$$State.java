/*
 * Sits between a presenter and its MainView screens: each MainView call is wrapped in a
 * ViewCommand that holds its arguments, handed to the shared viewCommands queue, and forwarded to
 * every attached view. Every method follows the same order: beforeApply, an early return when no
 * view is attached, then a call on each view, then afterApply. With OneExecutionStateStrategy the
 * queued command stays until a view has run it once. Calls made while no screen is attached are
 * therefore replayed through apply when one attaches. The two onShowError overloads each have
 * their own command class.
 */
package tv.federal.ui.main.views;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

import tv.federal.data.responses.Channels;

public class MainView$$State extends MvpViewState<MainView> implements MainView {

    /**
     * Holds the channel list and the id of the channel the list should focus on, so a delayed
     * replay shows the same data the presenter passed.
     */
    public class OnShowChannelsFragmentCommand extends ViewCommand<MainView> {
        public final Channels channels;
        public final int channelIdToOpen;

        OnShowChannelsFragmentCommand(Channels channels, int channelIdToOpen) {
            // The name string identifies the command in the queue, and the strategy class decides
            // that it is kept only until it has run once.
            super("onShowChannelsFragment", OneExecutionStateStrategy.class);
            this.channels = channels;
            this.channelIdToOpen = channelIdToOpen;
        }

        @Override
        public void apply(MainView mvpView) {
            // Replay path: used when a view attaches after the call was queued, instead of the
            // direct loop in onShowChannelsFragment.
            mvpView.onShowChannelsFragment(channels, channelIdToOpen);
        }
    }

    @Override

    public void onShowChannelsFragment(Channels channels, int channelIdToOpen) {
        OnShowChannelsFragmentCommand onShowChannelsFragmentCommand = new OnShowChannelsFragmentCommand(channels, channelIdToOpen);
        // Queued before the view check, so the command is not lost when no screen is attached; it
        // then waits for the next attach.
        viewCommands.beforeApply(onShowChannelsFragmentCommand);

        // With no attached view the command stays queued and afterApply is skipped, which is what
        // lets it be replayed later.
        if (hasNotView()) {
            return;
        }

        // Every attached view gets the call directly, with the same arguments that the command
        // stores.
        for (MainView mainView : views) {
            mainView.onShowChannelsFragment(channels, channelIdToOpen);
        }

        // Tells the strategy that the command has run; under OneExecutionStateStrategy this
        // removes it from the queue, so it is not replayed on the next attach.
        viewCommands.afterApply(onShowChannelsFragmentCommand);
    }

    /**
     * Carries only the channel list needed by the program schedule screen.
     */
    public class OnShowProgramFragmentCommand extends ViewCommand<MainView> {
        public final Channels channels;

        OnShowProgramFragmentCommand(Channels channels) {
            super("onShowProgramFragment", OneExecutionStateStrategy.class);
            this.channels = channels;
        }

        @Override
        public void apply(MainView mvpView) {
            mvpView.onShowProgramFragment(channels);
        }
    }

    @Override

    public void onShowProgramFragment(Channels channels) {
        OnShowProgramFragmentCommand onShowProgramFragmentCommand = new OnShowProgramFragmentCommand(channels);
        viewCommands.beforeApply(onShowProgramFragmentCommand);

        if (hasNotView()) {
            return;
        }

        for (MainView mainView : views) {
            mainView.onShowProgramFragment(channels);
        }

        viewCommands.afterApply(onShowProgramFragmentCommand);
    }

    /**
     * Has no fields, because onShowRatingDialog takes no arguments; apply just repeats the call.
     */
    public class OnShowRatingDialogCommand extends ViewCommand<MainView> {
        OnShowRatingDialogCommand() {
            super("onShowRatingDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(MainView mvpView) {
            mvpView.onShowRatingDialog();
        }
    }

    @Override

    public void onShowRatingDialog() {
        // Same flow as onShowChannelsFragment: a rating request made with no screen attached is
        // shown once a view attaches.
        OnShowRatingDialogCommand onShowRatingDialogCommand = new OnShowRatingDialogCommand();
        viewCommands.beforeApply(onShowRatingDialogCommand);

        if (hasNotView()) {
            return;
        }

        for (MainView mainView : views) {
            mainView.onShowRatingDialog();
        }

        viewCommands.afterApply(onShowRatingDialogCommand);
    }

    public class OnOpenAppStoreCommand extends ViewCommand<MainView> {
        OnOpenAppStoreCommand() {
            super("onOpenAppStore", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(MainView mvpView) {
            mvpView.onOpenAppStore();
        }
    }

    @Override

    public void onOpenAppStore() {
        OnOpenAppStoreCommand onOpenAppStoreCommand = new OnOpenAppStoreCommand();
        viewCommands.beforeApply(onOpenAppStoreCommand);

        if (hasNotView()) {
            return;
        }

        for (MainView mainView : views) {
            mainView.onOpenAppStore();
        }

        viewCommands.afterApply(onOpenAppStoreCommand);
    }

    public class OnShowFeedbackDialogCommand extends ViewCommand<MainView> {
        OnShowFeedbackDialogCommand() {
            super("onShowFeedbackDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(MainView mvpView) {
            mvpView.onShowFeedbackDialog();
        }
    }

    @Override

    public void onShowFeedbackDialog() {
        OnShowFeedbackDialogCommand onShowFeedbackDialogCommand = new OnShowFeedbackDialogCommand();
        viewCommands.beforeApply(onShowFeedbackDialogCommand);

        if (hasNotView()) {
            return;
        }

        for (MainView mainView : views) {
            mainView.onShowFeedbackDialog();
        }

        viewCommands.afterApply(onShowFeedbackDialogCommand);
    }

    /**
     * Keeps the subject, IP string and location string exactly as passed, so a replay sends the
     * same values.
     */
    public class OnSendFeedbackCommand extends ViewCommand<MainView> {
        public final String subject;
        public final String userIP;
        public final String userLocation;

        OnSendFeedbackCommand(String subject, String userIP, String userLocation) {
            super("onSendFeedback", OneExecutionStateStrategy.class);
            this.subject = subject;
            this.userIP = userIP;
            this.userLocation = userLocation;
        }

        @Override
        public void apply(MainView mvpView) {
            mvpView.onSendFeedback(subject, userIP, userLocation);
        }
    }

    @Override

    public void onSendFeedback(String subject, String userIP, String userLocation) {
        OnSendFeedbackCommand onSendFeedbackCommand = new OnSendFeedbackCommand(subject, userIP, userLocation);
        viewCommands.beforeApply(onSendFeedbackCommand);

        if (hasNotView()) {
            return;
        }

        for (MainView mainView : views) {
            mainView.onSendFeedback(subject, userIP, userLocation);
        }

        viewCommands.afterApply(onSendFeedbackCommand);
    }

    /**
     * Serves the text-message overload of onShowError.
     */
    public class OnShowErrorCommand extends ViewCommand<MainView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(MainView mvpView) {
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

        for (MainView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    /**
     * Serves the resource-id overload. It is registered under the same name "onShowError" as the
     * text variant, and the two differ by class and field.
     */
    public class OnShowError1Command extends ViewCommand<MainView> {
        public final int resId;

        OnShowError1Command(int resId) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(MainView mvpView) {
            mvpView.onShowError(resId);
        }
    }

    @Override
    public void onShowError(int resId) {
        // Follows the same queue-then-forward order, so an error reported while no screen is
        // attached is shown once the next view attaches.
        OnShowError1Command onShowError1Command = new OnShowError1Command(resId);
        viewCommands.beforeApply(onShowError1Command);

        if (hasNotView()) {
            return;
        }

        for (MainView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
