/*
 * Stands between the presenter and its views: each ChannelsView call is wrapped in a command
 * object, recorded in viewCommands, then forwarded to every attached view. Recording happens
 * before the attached-view check, so calls made while no view is attached are kept and replayed on
 * attach. Each command's strategy decides what is kept. AddToEndSingleStrategy keeps only the
 * latest command per tag, so a reattached view gets the last list, categories, selection and label
 * state. OneExecutionStateStrategy commands (player start and errors) are delivered once and then
 * dropped.
 */
package tv.federal.ui.channels.views;

import java.util.ArrayList;
import java.util.List;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;

public class ChannelsView$$State extends MvpViewState<ChannelsView> implements ChannelsView {
    @Override
    public void onShowChannels(List rvItems) {
        OnShowChannelsCommand onShowChannelsCommand = new OnShowChannelsCommand(rvItems);
        // beforeApply lets the strategy add the command to the queue or replace an earlier one; it
        // comes first so the call survives when no view is attached.
        viewCommands.beforeApply(onShowChannelsCommand);

        // With no attached view the method returns after queuing and afterApply is not called, so
        // the command waits for replay.
        if (hasNotView()) return;

        for(ChannelsView view : views) {
            view.onShowChannels(rvItems);
        }

        // afterApply lets the strategy prune after delivery; with AddToEndSingleStrategy the
        // command stays, so a view attached later still receives it.
        viewCommands.afterApply(onShowChannelsCommand);
    }

    @Override
    public void startPlayer(List rvItems, int selectedPosition, Stats stats, AdsType adsType,
                            boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList firstChannelMidRollTags) {
        // The player start is one-shot: once delivered, afterApply removes it, so reattaching does
        // not start the player again. If no view is attached, it waits in the queue and runs on
        // the next attach.
        StartPlayerCommand startPlayerCommand = new StartPlayerCommand(rvItems, selectedPosition, stats, adsType, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        viewCommands.beforeApply(startPlayerCommand);

        if (hasNotView()) return;

        for(ChannelsView view : views) {
            view.startPlayer(rvItems, selectedPosition, stats, adsType, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        }

        viewCommands.afterApply(startPlayerCommand);
    }

    @Override
    public void showCategories(List categories) {
        ShowCategoriesCommand showCategoriesCommand = new ShowCategoriesCommand(categories);
        viewCommands.beforeApply(showCategoriesCommand);

        if (hasNotView()) return;

        for(ChannelsView view : views) {
            view.showCategories(categories);
        }

        viewCommands.afterApply(showCategoriesCommand);
    }

    @Override
    public void selectCategory(int categoryId) {
        SelectCategoryCommand selectCategoryCommand = new SelectCategoryCommand(categoryId);
        viewCommands.beforeApply(selectCategoryCommand);

        if (hasNotView()) return;

        for(ChannelsView view : views) {
            view.selectCategory(categoryId);
        }

        viewCommands.afterApply(selectCategoryCommand);
    }

    @Override
    public void setLabelTextVisibility(boolean visibility) {
        SetLabelTextVisibilityCommand setLabelTextVisibilityCommand = new SetLabelTextVisibilityCommand(visibility);
        viewCommands.beforeApply(setLabelTextVisibilityCommand);

        if (hasNotView()) return;

        for(ChannelsView view : views) {
            view.setLabelTextVisibility(visibility);
        }

        viewCommands.afterApply(setLabelTextVisibilityCommand);
    }

    @Override
    public void setLabelText(String text) {
        SetLabelTextCommand setLabelTextCommand = new SetLabelTextCommand(text);
        viewCommands.beforeApply(setLabelTextCommand);

        if (hasNotView()) return;

        for(ChannelsView view : views) {
            view.setLabelText(text);
        }

        viewCommands.afterApply(setLabelTextCommand);
    }

    /**
     * Stores the list reference as given; ChannelsPresenter passes its own rvItems, so a replay
     * shows whatever that list holds at replay time.
     */
    public class OnShowChannelsCommand extends ViewCommand<ChannelsView> {
        public final List items;

        OnShowChannelsCommand(List items) {
            // A new onShowChannels command replaces the earlier one with this tag instead of
            // piling up, so only the latest list is replayed.
            super("onShowChannels", AddToEndSingleStrategy.class);
            this.items = items;
        }

        @Override
        public void apply(ChannelsView mvpView) {
            mvpView.onShowChannels(items);
        }
    }

    /**
     * Holds every player argument, so a queued start can be replayed later with the same values.
     */
    public class StartPlayerCommand extends ViewCommand<ChannelsView> {
        public final List channels;
        public final int selectedChannelPosition;
        public final Stats stats;
        public final AdsType adsType;
        public final boolean showFirstChannelAd;
        public final String firstChannelPreRollTag;
        public final ArrayList firstChannelMidRollTags;

        StartPlayerCommand(List channels, int selectedChannelPosition, Stats stats, AdsType adsType, boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList firstChannelMidRollTags) {
            super("startPlayer", OneExecutionStateStrategy.class);
            this.channels = channels;
            this.selectedChannelPosition = selectedChannelPosition;
            this.stats = stats;
            this.adsType = adsType;
            this.showFirstChannelAd = showFirstChannelAd;
            this.firstChannelPreRollTag = firstChannelPreRollTag;
            this.firstChannelMidRollTags = firstChannelMidRollTags;
        }

        @Override
        public void apply(ChannelsView mvpView) {
            mvpView.startPlayer(channels, selectedChannelPosition, stats, adsType, showFirstChannelAd, firstChannelPreRollTag, firstChannelMidRollTags);
        }
    }

    public class ShowCategoriesCommand extends ViewCommand<ChannelsView> {
        public final List categoryModels;

        ShowCategoriesCommand(List categoryModels) {
            super("showCategories", AddToEndSingleStrategy.class);
            this.categoryModels = categoryModels;
        }

        @Override
        public void apply(ChannelsView mvpView) {
            mvpView.showCategories(categoryModels);
        }
    }

    public class SelectCategoryCommand extends ViewCommand<ChannelsView> {
        public final int selectedCategory;

        SelectCategoryCommand(int selectedCategory) {
            super("selectCategory", AddToEndSingleStrategy.class);
            this.selectedCategory = selectedCategory;
        }

        @Override
        public void apply(ChannelsView mvpView) {
            mvpView.selectCategory(selectedCategory);
        }
    }

    public class SetLabelTextVisibilityCommand extends ViewCommand<ChannelsView> {
        public final boolean isVisible;

        SetLabelTextVisibilityCommand(boolean isVisible) {
            super("setLabelTextVisibility", AddToEndSingleStrategy.class);
            this.isVisible = isVisible;
        }

        @Override
        public void apply(ChannelsView mvpView) {
            mvpView.setLabelTextVisibility(isVisible);
        }
    }

    public class SetLabelTextCommand extends ViewCommand<ChannelsView> {
        public final String labelText;

        SetLabelTextCommand(String labelText) {
            super("setLabelText", AddToEndSingleStrategy.class);
            this.labelText = labelText;
        }

        @Override
        public void apply(ChannelsView mvpView) {
            mvpView.setLabelText(labelText);
        }
    }

    /**
     * Error messages use OneExecutionStateStrategy, so an error is shown once and not again after
     * a reattach.
     */
    public class OnShowErrorCommand extends ViewCommand<ChannelsView> {
        public final String message;

        OnShowErrorCommand(String message) {
            super("onShowError", OneExecutionStateStrategy.class);
            this.message = message;
        }

        public void apply(ChannelsView mvpView) {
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

        for (ChannelsView mvpView : views) {
            mvpView.onShowError(message);
        }

        viewCommands.afterApply(onShowErrorCommand);
    }

    public class OnShowError1Command extends ViewCommand<ChannelsView> {
        public final int resId;

        OnShowError1Command(int resId) {
            // Uses the same onShowError tag as the string variant; the int field selects the
            // resource-id overload of onShowError.
            super("onShowError", OneExecutionStateStrategy.class);
            this.resId = resId;
        }

        public void apply(ChannelsView mvpView) {
            mvpView.onShowError(resId);
        }
    }

    @Override
    public void onShowError(int resId) {
        // Same flow as the string variant, but carries a resource id instead of text.
        OnShowError1Command onShowError1Command = new OnShowError1Command(resId);
        viewCommands.beforeApply(onShowError1Command);

        if (hasNotView()) {
            return;
        }

        for (ChannelsView mvpView : views) {
            mvpView.onShowError(resId);
        }

        viewCommands.afterApply(onShowError1Command);
    }
}
