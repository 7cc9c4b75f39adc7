/*
 * Declares the calls a presenter makes on the player container screen: showing ads, setting
 * channels with first-channel ad tags, the next-click action, and closing or finishing the player.
 */
package tv.federal.ui.player.views;

import java.util.ArrayList;
import java.util.List;

import tv.federal.ui.base.views.BaseView;
import tv.federal.ui.player.models.IPlayerChannel;

public interface PlayerContainerView extends BaseView {
    void showAd(boolean isPlayerPendingToFinish);
    void closePlayer();
    void onNextClick(boolean byUser);
    void setChannels(List<IPlayerChannel> channels, int selectedChannelPosition, boolean showFirstChannelAd, String firstChannelPreRollTag, ArrayList<String> firstChannelMidRollTags);
    void finishPlayer();
}
