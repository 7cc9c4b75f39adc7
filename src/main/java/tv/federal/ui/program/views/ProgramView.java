/*
 * Declares the calls a presenter makes on the program screen's view: starting the player with
 * channels, position, stats and ad settings, and showing channel lists, program items, day chips
 * and categories. Each call carries the strategy its state wrapper uses: startPlayer runs once per
 * delivery, while every other call keeps only its latest invocation for replay to a reattached
 * view.
 */
package tv.federal.ui.program.views;

import java.util.ArrayList;
import java.util.List;

import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;
import moxy.viewstate.strategy.StateStrategyType;

import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.ui.base.views.BaseView;
import tv.federal.ui.program.presenters.ProgramPresenter;

public interface ProgramView extends BaseView {

    /**
     * One-execution, so restoring a view does not start the player a second time.
     */
    @StateStrategyType(value = OneExecutionStateStrategy.class)
    void startPlayer(List channels,
                     int selectedPosition,
                     Stats stats,
                     AdsType adsType,
                     boolean showFirstChannelAd,
                     String firstChannelPreRollTag,
                     ArrayList firstChannelMidRollTags);

    @StateStrategyType(value = AddToEndSingleStrategy.class)
    void setChannels(List channels, boolean isFavorites);

    @StateStrategyType(value = AddToEndSingleStrategy.class)
    void showProgram(List channelProgram);

    @StateStrategyType(value = AddToEndSingleStrategy.class)
    void setDayOfWeek(ProgramPresenter.DayOfWeek dayOfWeek);

    @StateStrategyType(value = AddToEndSingleStrategy.class)
    void setTodayChip(ProgramPresenter.DayOfWeek dayOfWeek);

    @StateStrategyType(value = AddToEndSingleStrategy.class)
    void updateProgramItem(int position);

    @StateStrategyType(value = AddToEndSingleStrategy.class)
    void showCategories(List categoryModels);

    @StateStrategyType(value = AddToEndSingleStrategy.class)
    void selectCategory(int selectedCategory);
}
