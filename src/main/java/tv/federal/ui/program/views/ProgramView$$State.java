/*
 * Records each ProgramView call as a command object and passes it on to every attached view, so
 * the view's state can be replayed when a view attaches again. Each method first builds its
 * command and hands it to viewCommands.beforeApply, which updates the command queue according to
 * the command's strategy. It then returns early if no view is attached; otherwise it calls the
 * same method on each view and finishes with afterApply. A call made while detached is kept in the
 * queue and applied later, and each command's strategy decides which entries the queue keeps.
 */
package tv.federal.ui.program.views;

import java.util.ArrayList;
import java.util.List;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.ui.program.presenters.ProgramPresenter;

/**
 * views and viewCommands come from MvpViewState: views holds the currently attached views, and
 * viewCommands is the queue that is replayed to each newly attached view.
 */
public class ProgramView$$State extends MvpViewState<ProgramView> implements ProgramView {

    /**
     * Unlike the list and selection calls, starting the player uses the one-execution strategy.
     * The command waits in the queue while no view is attached and is played once when one
     * attaches, after which it is dropped, so a later reattach does not start the player again.
     */
    @Override
    public void startPlayer(List channels, int selectedPosition, Stats stats, AdsType adsType, boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList firstChannelMidRollTags) {
        StartPlayerCommand startPlayerCommand = new StartPlayerCommand(channels, selectedPosition, stats, adsType, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        // beforeApply has to come before the view check because the command must enter the queue
        // even when nothing is attached; otherwise a call made while detached would be lost.
        viewCommands.beforeApply(startPlayerCommand);

        // With no attached view the method stops here and skips afterApply, so the queued command
        // stays for the next attach.
        if (hasNotView()) {
            return;
        }

        // Every attached view gets the call with the same arguments, while the queue is updated
        // only once for the whole call.
        for (ProgramView view : views) {
            view.startPlayer(channels, selectedPosition, stats, adsType, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        }

        // afterApply lets the strategy act after delivery; for this one-execution command it
        // removes the command from the queue.
        viewCommands.afterApply(startPlayerCommand);
    }

    /**
     * Add-to-end-single keeps only the newest SetChannelsCommand in the queue. After two calls
     * made while detached, a view that attaches gets just the second channel list and its
     * favorites flag.
     */
    @Override
    public void setChannels(List channels, boolean isFavorites) {
        SetChannelsCommand setChannelsCommand = new SetChannelsCommand(channels, isFavorites);
        viewCommands.beforeApply(setChannelsCommand);

        if (hasNotView()) {
            return;
        }

        for (ProgramView view : views) {
            view.setChannels(channels, isFavorites);
        }

        viewCommands.afterApply(setChannelsCommand);
    }

    @Override
    public void showProgram(List channelProgram) {
        ShowProgramCommand showProgramCommand = new ShowProgramCommand(channelProgram);
        viewCommands.beforeApply(showProgramCommand);

        if (hasNotView()) {
            return;
        }

        for (ProgramView view : views) {
            view.showProgram(channelProgram);
        }

        viewCommands.afterApply(showProgramCommand);
    }

    /**
     * setDayOfWeek and setTodayChip use separate command classes, so keeping only the latest of
     * one does not remove the other, and both day values are restored on attach.
     */
    @Override
    public void setDayOfWeek(ProgramPresenter.DayOfWeek dayOfWeek) {
        SetDayOfWeekCommand setDayOfWeekCommand = new SetDayOfWeekCommand(dayOfWeek);
        viewCommands.beforeApply(setDayOfWeekCommand);

        if (hasNotView()) {
            return;
        }

        for (ProgramView view : views) {
            view.setDayOfWeek(dayOfWeek);
        }

        viewCommands.afterApply(setDayOfWeekCommand);
    }

    @Override
    public void setTodayChip(ProgramPresenter.DayOfWeek dayOfWeek) {
        SetTodayChipCommand setTodayChipCommand = new SetTodayChipCommand(dayOfWeek);
        viewCommands.beforeApply(setTodayChipCommand);

        if (hasNotView()) {
            return;
        }

        for (ProgramView view : views) {
            view.setTodayChip(dayOfWeek);
        }

        viewCommands.afterApply(setTodayChipCommand);
    }

    /**
     * This call also uses add-to-end-single, so only the last position survives for replay. For
     * example, after updateProgramItem(3) and then updateProgramItem(7) with no view attached, a
     * view that attaches receives only 7.
     */
    @Override
    public void updateProgramItem(int position) {
        UpdateProgramItemCommand updateProgramItemCommand = new UpdateProgramItemCommand(position);
        viewCommands.beforeApply(updateProgramItemCommand);

        if (hasNotView()) {
            return;
        }

        for (ProgramView view : views) {
            view.updateProgramItem(position);
        }

        viewCommands.afterApply(updateProgramItemCommand);
    }

    @Override
    public void showCategories(List categoryModels) {
        ShowCategoriesCommand showCategoriesCommand = new ShowCategoriesCommand(categoryModels);
        viewCommands.beforeApply(showCategoriesCommand);

        if (hasNotView()) {
            return;
        }

        for (ProgramView view : views) {
            view.showCategories(categoryModels);
        }

        viewCommands.afterApply(showCategoriesCommand);
    }

    @Override
    public void selectCategory(int selectedCategory) {
        SelectCategoryCommand selectCategoryCommand = new SelectCategoryCommand(selectedCategory);
        viewCommands.beforeApply(selectCategoryCommand);

        if (hasNotView()) {
            return;
        }

        for (ProgramView view : views) {
            view.selectCategory(selectedCategory);
        }

        viewCommands.afterApply(selectCategoryCommand);
    }

    /**
     * Holds the player-start arguments so the call can be replayed; the tag and strategy passed to
     * super decide how the queue treats it.
     */
    public class StartPlayerCommand extends ViewCommand<ProgramView> {
        /**
         * These fields keep the list references exactly as passed, so any later change to those
         * lists also appears when the command is replayed.
         */
        public final List channels;
        public final int selectedPosition;
        public final Stats stats;
        public final AdsType adsType;
        public final boolean showFirstChannelAd;
        public final String firstChannelPreRollTag;
        public final ArrayList firstChannelMidRollTags;

        StartPlayerCommand(List channels, int selectedPosition, Stats stats, AdsType adsType, boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList firstChannelMidRollTags) {
            super("startPlayer", OneExecutionStateStrategy.class);
            this.channels = channels;
            this.selectedPosition = selectedPosition;
            this.stats = stats;
            this.adsType = adsType;
            this.showFirstChannelAd = showFirstChannelAd;
            this.firstChannelPreRollTag = firstChannelPreRollTag;
            this.firstChannelMidRollTags = firstChannelMidRollTags;
        }

        /**
         * The queue calls apply when replaying to a newly attached view, and it repeats the
         * original call with the stored arguments.
         */
        @Override
        public void apply(ProgramView mvpView) {
            mvpView.startPlayer(channels, selectedPosition, stats, adsType, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        }
    }

    public class SetChannelsCommand extends ViewCommand<ProgramView> {
        public final List channels;
        public final boolean isFavorites;

        SetChannelsCommand(List channels, boolean isFavorites) {
            super("setChannels", AddToEndSingleStrategy.class);
            this.channels = channels;
            this.isFavorites = isFavorites;
        }

        @Override
        public void apply(ProgramView mvpView) {
            mvpView.setChannels(channels, isFavorites);
        }
    }

    public class ShowProgramCommand extends ViewCommand<ProgramView> {
        public final List channelProgram;

        ShowProgramCommand(List channelProgram) {
            super("showProgram", AddToEndSingleStrategy.class);
            this.channelProgram = channelProgram;
        }

        @Override
        public void apply(ProgramView mvpView) {
            mvpView.showProgram(channelProgram);
        }
    }

    public class SetDayOfWeekCommand extends ViewCommand<ProgramView> {
        public final ProgramPresenter.DayOfWeek dayOfWeek;

        SetDayOfWeekCommand(ProgramPresenter.DayOfWeek dayOfWeek) {
            super("setDayOfWeek", AddToEndSingleStrategy.class);
            this.dayOfWeek = dayOfWeek;
        }

        @Override
        public void apply(ProgramView mvpView) {
            mvpView.setDayOfWeek(dayOfWeek);
        }
    }

    public class SetTodayChipCommand extends ViewCommand<ProgramView> {
        public final ProgramPresenter.DayOfWeek dayOfWeek;

        SetTodayChipCommand(ProgramPresenter.DayOfWeek dayOfWeek) {
            super("setTodayChip", AddToEndSingleStrategy.class);
            this.dayOfWeek = dayOfWeek;
        }

        @Override
        public void apply(ProgramView mvpView) {
            mvpView.setTodayChip(dayOfWeek);
        }
    }

    public class UpdateProgramItemCommand extends ViewCommand<ProgramView> {
        public final int position;

        UpdateProgramItemCommand(int position) {
            super("updateProgramItem", AddToEndSingleStrategy.class);
            this.position = position;
        }

        @Override
        public void apply(ProgramView mvpView) {
            mvpView.updateProgramItem(position);
        }
    }

    public class ShowCategoriesCommand extends ViewCommand<ProgramView> {
        public final List categoryModels;

        ShowCategoriesCommand(List categoryModels) {
            super("showCategories", AddToEndSingleStrategy.class);
            this.categoryModels = categoryModels;
        }

        @Override
        public void apply(ProgramView mvpView) {
            mvpView.showCategories(categoryModels);
        }
    }

    public class SelectCategoryCommand extends ViewCommand<ProgramView> {
        public final int selectedCategory;

        SelectCategoryCommand(int selectedCategory) {
            super("selectCategory", AddToEndSingleStrategy.class);
            this.selectedCategory = selectedCategory;
        }

        @Override
        public void apply(ProgramView mvpView) {
            mvpView.selectCategory(selectedCategory);
        }
    }

    /**
     * Both error commands use the tag onShowError but are different classes. Because they use the
     * one-execution strategy, each queued error is delivered once, so two errors raised while
     * detached are both shown on attach.
     */
    public class OnShowErrorCommand extends ViewCommand<ProgramView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(ProgramView mvpView) {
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

        for (ProgramView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    /**
     * Counterpart for the int overload of onShowError, storing an int instead of a message string.
     */
    public class OnShowError1Command extends ViewCommand<ProgramView> {
        public final int resId;

        OnShowError1Command(int resId) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(ProgramView mvpView) {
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

        for (ProgramView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
