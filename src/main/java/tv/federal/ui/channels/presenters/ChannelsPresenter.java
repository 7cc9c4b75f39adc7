/*
 * Drives the channel list screen. It builds a category bar (favorites, all channels, then the
 * response's categories), filters channels by the selected category, inserts one ad banner into
 * the shown list, and starts the player either on a click or, on first attach, for a channel id
 * passed in. The selected category and the favorite channel ids live in shared preferences, so the
 * choice survives restarts and favorites are read again on each filter. rvItems is both the list
 * shown to the view and the list that click positions index into, and every rebuild goes through
 * formChannelListAndShow. Exceptions in first attach and click handling are recorded to
 * Crashlytics and swallowed.
 */
package tv.federal.ui.channels.presenters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import moxy.InjectViewState;

import tv.federal.data.models.AdBannerModel;
import tv.federal.data.models.CategoryModel;
import tv.federal.data.models.CategoryModelIcon;
import tv.federal.data.models.CategoryModelText;
import tv.federal.data.models.ChannelListItem;
import tv.federal.data.responses.CategoryResponse;
import tv.federal.data.responses.Channels;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.base.presenters.BasePresenter;
import tv.federal.ui.channels.views.ChannelsView;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

@InjectViewState
public class ChannelsPresenter extends BasePresenter<ChannelsView> {

    /**
     * Preference key for the last chosen category id, read in the constructor and written in
     * provideCategoryChanged.
     */
    private static final String KEY_SELECTED_CATEGORY_ID = "key_selected_category_id";
    /**
     * Preference key for a string set of favorite channel ids; ids are compared as decimal
     * strings, so channel 42 matches "42".
     */
    private static final String KEY_FAVORITE_CHANNEL_IDS = "key_favorite_channel_ids";

    private final Channels channels;
    /**
     * Category bar entries in display order: favorites icon, all channels, then the response
     * categories. It is also the list of ids that provideCategoryChanged accepts.
     */
    private final List categoryModels = new ArrayList();
    /**
     * Items currently shown: the filtered channels plus at most one AdBannerModel, so click
     * positions refer to this list, not to any channel-only list.
     */
    private final List rvItems = new ArrayList<>();
    private final int channelIdToOpen;
    /**
     * Id of the active category: one of the two sentinel ids or a category id from the response.
     */
    private int selectedCategory;

    public ChannelsPresenter(Channels channels, int channelIdToOpen) {
        this.channels = channels;
        // Integer.MAX_VALUE is the favorites category, Integer.MAX_VALUE - 1 is "all channels"
        categoryModels.add(new CategoryModelIcon(Integer.MAX_VALUE,
                R.drawable.ic_channels_category_favorites_gray));
        categoryModels.add(new CategoryModelText(Integer.MAX_VALUE - 1,
                Utils.getString(R.string.fragment_channels_category_all)));
        for (CategoryResponse categoryResponse : (List<CategoryResponse>) channels.getCategories()) {
            categoryModels.add(new CategoryModelText(categoryResponse));
        }
        this.channelIdToOpen = channelIdToOpen;
        // Defaults to all channels. A stored id that no longer matches any channel's category
        // gives an empty list, and the favorites label stays hidden.
        selectedCategory = PreferenceUtils.getPref().getInt(KEY_SELECTED_CATEGORY_ID, Integer.MAX_VALUE - 1);
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();
        try {
            // Second source list for filtering; it is empty here, so only channels.getChannels()
            // contributes.
            List adultChannels = Collections.emptyList();
            // The list is shown before any player command, so it is queued in the view state
            // whether or not channelIdToOpen matches.
            formChannelListAndShow(channels.getChannels(), adultChannels,
                    selectedCategory);
            // The lookup returns the first channel with that id; an id matching no channel starts
            // no player.
            IChannel channel = channelsContains(channels.getChannels(), channelIdToOpen);
            if (channel == null) {
                channel = channelsContains(adultChannels, channelIdToOpen);
            }
            if (channel != null) {
                // The player gets the selected category's channels, without banners. If the
                // channel is not in that category, it gets all channels.
                List listForPlayer = getSelectedCategoryChannels(channels.getChannels(),
                        adultChannels, selectedCategory);
                // contains and indexOf compare with equals, so the index passed below is taken
                // from whichever list, category or all channels, is actually sent.
                if (!listForPlayer.contains(channel)) {
                    listForPlayer = getSelectedCategoryChannels(channels.getChannels(), adultChannels, Integer.MAX_VALUE - 1);
                }
                getViewState().startPlayer(
                        listForPlayer,
                        listForPlayer.indexOf(channel),
                        channels.getSettings().getStats(),
                        channels.getSettings().getAd().getProvider(),
                        channels.getSettings().getAd().isShowFirstChannelAd(),
                        channels.getSettings().getAd().getFirstChannelPreRollTag(),
                        channels.getSettings().getAd().getFirstChannelMidRollTags()
                );
            }
            // If anything above throws, these two calls are skipped and the exception is only
            // recorded.
            getViewState().showCategories(categoryModels);
            getViewState().selectCategory(selectedCategory);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void attachView(ChannelsView view) {
        if (selectedCategory == Integer.MAX_VALUE) {
            List adultChannels = Collections.emptyList();
            formChannelListAndShow(channels.getChannels(), adultChannels,
                    selectedCategory);
        }
        super.attachView(view);
    }

    @SuppressWarnings("ConstantConditions")
    private IChannel channelsContains(List channels, int channelId) {
        for (Object object : channels) {
            IChannel iChannel = (IChannel) object;
            if (iChannel.getId() == channelId) {
                return iChannel;
            }
        }
        return null;
    }

    /**
     * Maps a click position in rvItems to the player. The player list is rebuilt without the
     * banner, so indexOf turns the position into an index in that list. Example: with the banner
     * at index 4, a click at 5 is the channel at index 4 of the player list. A banner position
     * throws IllegalArgumentException and an out-of-range position throws from get; both are only
     * recorded.
     */
    public void onChannelClick(int position) {
        try {
            ChannelListItem channelListItem = (ChannelListItem) rvItems.get(position);
            if (channelListItem instanceof IChannel) {
                List adultChannels = Collections.emptyList();
                List listForPlayer = getSelectedCategoryChannels(channels.getChannels(),
                        adultChannels, selectedCategory);
                getViewState().startPlayer(
                        listForPlayer,
                        listForPlayer.indexOf(channelListItem),
                        channels.getSettings().getStats(),
                        channels.getSettings().getAd().getProvider(),
                        channels.getSettings().getAd().isShowFirstChannelAd(),
                        channels.getSettings().getAd().getFirstChannelPreRollTag(),
                        channels.getSettings().getAd().getFirstChannelMidRollTags()
                );
            } else {
                throw new IllegalArgumentException(rvItems.get(position).getClass()
                        + " is not a channel, position " + position);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Refills rvItems, adds a banner only to a non-empty list, then sends the label state and the
     * list to the view. It is synchronized so that rebuilds do not interleave on rvItems. The
     * add-favorites label shows only for an empty favorites category; any other empty category
     * hides it.
     */
    private synchronized void formChannelListAndShow(List channels,
                                                     List adultChannels,
                                                     int selectedCategoryId) {
        rvItems.clear();
        rvItems.addAll(getSelectedCategoryChannels(channels, adultChannels, selectedCategoryId));
        if (!rvItems.isEmpty()) {
            putAdBanners(rvItems);
        }
        if (rvItems.isEmpty() && selectedCategoryId == Integer.MAX_VALUE) {
            getViewState().setLabelTextVisibility(true);
            getViewState().setLabelText(Utils.getString(R.string.fragment_channels_add_favorites));
        } else {
            getViewState().setLabelTextVisibility(false);
        }
        getViewState().onShowChannels(rvItems);
    }

    /**
     * Returns a new list filtered by categoryId. For the all sentinel it holds all channels, then
     * adultChannels; for the favorites sentinel, the channels whose id is in the stored set;
     * otherwise, the channels whose getCategoryID equals categoryId. Order follows the source
     * lists, channels before adultChannels.
     */
    private List getSelectedCategoryChannels(List channels,
                                             List adultChannels,
                                             int categoryId) {
        List categoryChannels = new ArrayList();
        if (categoryId == Integer.MAX_VALUE - 1) {
            categoryChannels.addAll(channels);
            categoryChannels.addAll(adultChannels);
        } else if (categoryId == Integer.MAX_VALUE) {
            // Favorites are read from preferences on each call; a missing key gives an empty set,
            // so the favorites list is empty.
            Set favorites = PreferenceUtils.getPref().getStringSet(KEY_FAVORITE_CHANNEL_IDS, new HashSet<>());
            for (Object item : channels) {
                if (favorites.contains(String.valueOf(((IChannel) item).getId()))) {
                    categoryChannels.add(item);
                }
            }
            for (Object item : adultChannels) {
                if (favorites.contains(String.valueOf(((IChannel) item).getId()))) {
                    categoryChannels.add(item);
                }
            }
        } else {
            for (Object item : channels) {
                if (((IChannel) item).getCategoryID() == categoryId) {
                    categoryChannels.add(item);
                }
            }
            for (Object item : adultChannels) {
                if (((IChannel) item).getCategoryID() == categoryId) {
                    categoryChannels.add(item);
                }
            }
        }
        return categoryChannels;
    }

    /**
     * Inserts one banner at the index from calcBannerListPosition; List.add accepts an index equal
     * to size, which appends.
     */
    private void putAdBanners(List rvItems) {
        AdBannerModel model = new AdBannerModel();
        int position = calcBannerListPosition(rvItems, model.getSpanPosition(), model.getSpanSize());
        if (rvItems.size() >= position) {
            rvItems.add(position, model);
        }
    }

    /**
     * Walks the items summing their span sizes and stops after the item at which totalSpans /
     * spanSize (integer division) equals spanPosition - 1. It returns the number of items walked
     * as the insert index. Example: spanSize 2, spanPosition 3, every item span 1: after 4 items 4
     * / 2 = 2, so the banner goes at index 4. If the quotient never equals that value, the result
     * is the list size and the banner is appended; spanPosition 0 puts it first.
     */
    private int calcBannerListPosition(List rvItems, int spanPosition, int spanSize) {
        if (spanPosition == 0) return 0;
        int totalSpans = 0;
        int i = 0;
        for (Object object : rvItems) {
            ChannelListItem item = (ChannelListItem) object;
            totalSpans += item.getSpanSize();
            i++;
            if ((totalSpans / spanSize) == (spanPosition - 1)) {
                break;
            }
        }
        return i;
    }

    /**
     * Acts only when categoryId matches an entry in categoryModels and stops at the first match;
     * an unknown id changes nothing. The choice is saved asynchronously with apply, echoed to the
     * view, and then the list is rebuilt.
     */
    public void provideCategoryChanged(int categoryId) {
        for (Object object : categoryModels) {
            CategoryModel categoryModel = (CategoryModel) object;
            if (categoryModel.getId() == categoryId) {
                selectedCategory = categoryModel.getId();
                PreferenceUtils.edit().putInt(KEY_SELECTED_CATEGORY_ID, selectedCategory).apply();
                getViewState().selectCategory(selectedCategory);
                List adultChannels = Collections.emptyList();
                formChannelListAndShow(channels.getChannels(), adultChannels,
                        selectedCategory);
                break;
            }
        }
    }
}
