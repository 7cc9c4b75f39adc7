/*
 * Declares the calls the channels presenter makes on its screen: showing the list items; starting
 * the player with a channel list, start index, stats and ad settings; showing and selecting
 * categories; and controlling the empty-list label.
 */
package tv.federal.ui.channels.views;

import java.util.ArrayList;
import java.util.List;

import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.ui.base.views.BaseView;

public interface ChannelsView extends BaseView {

    void onShowChannels(List rvItems);

    void startPlayer(List rvItems, int selectedPosition, Stats stats,
                     AdsType adsType, boolean showFirstChannelAd,
                     String firstChannelPreRollTag,
                     ArrayList firstChannelMidRollTags);

    void showCategories(List categories);

    void selectCategory(int categoryId);

    void setLabelTextVisibility(boolean visibility);

    void setLabelText(String text);
}
