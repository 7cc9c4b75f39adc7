/*
 * Tests ChannelsPresenter against GridView, a ChannelsView that records the last value of each
 * command, with the channel list taken once from the intent the splash builds for the main screen.
 * A presenter gets the channels and the id of a channel to open, -1 for none; tests then read back
 * category chips, the selected category, grid rows and the arguments of startPlayer. ids turns
 * rows into channel ids with 0 for a banner, which is how expected orders are written. The chosen
 * category and the favourites live in preferences, so a later presenter sees what an earlier one
 * or the test stored.
 */
package tv.federal.ui.channels;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.federal.WithStandInServer;
import tv.federal.data.models.CategoryModel;
import tv.federal.data.models.CategoryModelIcon;
import tv.federal.data.models.ChannelListItem;
import tv.federal.data.responses.Channels;
import tv.federal.data.responses.Stats;
import tv.federal.domain.entities.AdsType;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.channels.adapters.ChannelsRVAdapter;
import tv.federal.ui.channels.presenters.ChannelsPresenter;
import tv.federal.ui.channels.views.ChannelsView;
import tv.federal.ui.main.activities.MainActivityTest;
import tv.federal.ui.splash.activities.SplashActivity;
import tv.federal.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelsPresenterTest extends WithStandInServer {
    /**
     * The chip ids the tests expect for favourites and for all channels, at the top of the int
     * range; the server's categories are 1, 2 and 3.
     */
    static final int FAVORITES = Integer.MAX_VALUE;
    static final int ALL = Integer.MAX_VALUE - 1;
    /**
     * Filled by the first call to channels() and reused afterwards, so the splash runs once for
     * this list.
     */
    private static Channels channels;

    /** The stand-in's channel list, as the splash hands it to the main screen. */
    public static Channels channels() throws Exception {
        if (channels == null) {
            Intent main = MainActivityTest.mainIntent(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
            // The splash's main intent carries the parsed channel list as a Parcelable under
            // key_channels.
            channels = main.getParcelableExtra("key_channels");
        }
        return channels;
    }

    /** The grid's rows as channel ids, a banner as 0. */
    static List<Integer> ids(List rows) {
        List<Integer> ids = new ArrayList<>();
        for (Object row : rows) {
            // The row type is read first; only non-banner rows are cast to IChannel, so a banner
            // row does not have to be a channel.
            ids.add(((ChannelListItem) row).getItemType() == ChannelListItem.Type.ad_banner ? 0 : ((IChannel) row).getId());
        }
        return ids;
    }

    @Test
    public void gridShowsCategoryChipsFiltersByTheChosenOneAndKeepsIt() throws Exception {
        GridView view = new GridView();
        // -1 as the channel to open: the grid is shown without starting the player.
        ChannelsPresenter presenter = new ChannelsPresenter(channels(), -1);
        presenter.attachView(view);

        List<Integer> chips = new ArrayList<>();
        for (Object chip : view.categories) chips.add(((CategoryModel) chip).getId());
        // Favourites first, then all channels, then the server's categories in order.
        assertEquals(Arrays.asList(FAVORITES, ALL, 1, 2, 3), chips);
        assertEquals(R.drawable.ic_channels_category_favorites_gray, ((CategoryModelIcon) view.categories.get(0)).getIcon());
        assertEquals(ALL, view.selected);
        // channels_banner_span_size 3, position 2: the banner row follows the first row of three.
        assertEquals(Arrays.asList(1, 2, 3, 0, 4, 5), ids(view.rows));

        presenter.provideCategoryChanged(3);
        // Category 3 holds channels 3 and 5; with fewer than one row of three, the banner row
        // follows them.
        assertEquals(Arrays.asList(3, 5, 0), ids(view.rows));
        assertEquals(3, view.selected);

        // A fresh presenter and view show the previous choice, so the selected category outlives
        // the presenter that set it.
        GridView again = new GridView();
        new ChannelsPresenter(channels(), -1).attachView(again);
        assertEquals(3, again.selected);
        assertEquals(Arrays.asList(3, 5, 0), ids(again.rows));
    }

    @Test
    public void favouritesFromPreferencesFilterTheGridOrShowTheHint() throws Exception {
        GridView view = new GridView();
        ChannelsPresenter presenter = new ChannelsPresenter(channels(), -1);
        presenter.attachView(view);

        // With no favourites stored, the grid is empty and the label shows the add-favourites
        // hint.
        presenter.provideCategoryChanged(FAVORITES);
        assertTrue(view.rows.isEmpty());
        assertTrue(view.labelVisible);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fragment_channels_add_favorites), view.label);

        // Favourite ids are stored as a set of strings; commit writes them before the view is
        // attached again.
        PreferenceUtils.edit().putStringSet("key_favorite_channel_ids", new HashSet<>(Arrays.asList("2", "5"))).commit();
        // Detaching and attaching again makes the presenter build the grid anew from the stored
        // favourites.
        presenter.detachView(view);
        presenter.attachView(view);
        assertEquals(Arrays.asList(2, 5, 0), ids(view.rows));
        assertFalse(view.labelVisible);
    }

    @Test
    public void channelIdToOpenAndTapsStartThePlayerWithTheCategorysChannels() throws Exception {
        // Category 3 is stored as chosen before the presenter is created.
        PreferenceUtils.edit().putInt("key_selected_category_id", 3).commit();
        GridView view = new GridView();
        ChannelsPresenter presenter = new ChannelsPresenter(channels(), 5);
        presenter.attachView(view);

        // Channel 5 is in category 3, so the player gets the category's channels 3 and 5, with
        // position 1 pointing at channel 5.
        assertEquals(Arrays.asList(3, 5), ids(view.playerChannels));
        assertEquals(1, view.playerPosition);
        assertEquals(AdsType.admob, view.adsType);
        assertEquals(server.baseUrl() + "/vast/preroll.xml?slot=preroll", view.preRollTag);

        // Cleared so the next click shows whether it starts the player.
        view.playerChannels = null;
        // Index 2 is the banner row in [3, 5, 0]; clicking it must not start the player.
        presenter.onChannelClick(2);
        assertNull(view.playerChannels);
        // Index 0 starts the player on channel 3 with the same category list.
        presenter.onChannelClick(0);
        assertEquals(0, view.playerPosition);
        assertEquals(Arrays.asList(3, 5), ids(view.playerChannels));
    }

    @Test
    public void channelIdToOpenOutsideTheChosenCategoryStartsThePlayerWithAllChannels() throws Exception {
        PreferenceUtils.edit().putInt("key_selected_category_id", 3).commit();
        GridView view = new GridView();
        new ChannelsPresenter(channels(), 2).attachView(view);

        // Channel 2 is not in category 3, so the player gets all five channels, position 1 being
        // channel 2, while the grid keeps category 3 selected.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(view.playerChannels));
        assertEquals(1, view.playerPosition);
        assertEquals(3, view.selected);
    }

    @Test
    public void bannerRowUsesTheSettingsAdProvider() throws Exception {
        GridView view = new GridView();
        new ChannelsPresenter(channels(), -1).attachView(view);
        // The same rows are laid out twice; only the adapter's provider differs, and it decides
        // the banner's view class.
        assertTrue(bannerRow(AdsType.admob, view.rows) instanceof AdView);
        assertTrue(bannerRow(AdsType.yandex, view.rows) instanceof BannerAdView);
    }

    /** The view in the banner row (the fourth) of the grid laid out by the adapter. */
    static View bannerRow(AdsType provider, List rows) {
        // A detached RecyclerView with a linear layout, one row per child, so child index 3 is the
        // banner in [1, 2, 3, 0, 4, 5].
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        ChannelsRVAdapter adapter = new ChannelsRVAdapter(provider);
        list.setAdapter(adapter);
        adapter.update(rows);
        // The exact, tall height lets the layout bind enough rows for index 3 to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // The banner row is a ViewGroup whose first child is the ad view.
        return ((ViewGroup) list.getChildAt(3)).getChildAt(0);
    }

    static class GridView implements ChannelsView {
        List rows;
        List categories;
        int selected;
        boolean labelVisible;
        String label;
        List playerChannels;
        int playerPosition;
        AdsType adsType;
        String preRollTag;

        /**
         * A copy, so later changes to the presenter's list do not alter what was recorded.
         */
        public void onShowChannels(List rvItems) { rows = new ArrayList(rvItems); }

        /**
         * Only the channels, position, ad type and pre-roll tag are kept; the other arguments are
         * not checked by these tests.
         */
        public void startPlayer(List channels, int position, Stats stats, AdsType adsType, boolean showFirstChannelAd,
                                String preRollTag, ArrayList midRollTags) {
            playerChannels = channels;
            playerPosition = position;
            this.adsType = adsType;
            this.preRollTag = preRollTag;
        }

        public void showCategories(List categories) { this.categories = categories; }
        public void selectCategory(int categoryId) { selected = categoryId; }
        public void setLabelTextVisibility(boolean visibility) { labelVisible = visibility; }
        public void setLabelText(String text) { label = text; }
        public void onShowError(int resId) { }
        public void onShowError(String msg) { }
    }
}
