/*
 * Exercises the swiping player container under Robolectric: open starts it as a caller would,
 * through startPlayer and the intent it records, then the tests swipe the ViewPager2, read which
 * resumed page shows which channel, and check back navigation, saved source indices and
 * interstitial loads. Each test starts from a fresh channel list, a server without injected
 * failures, reset interstitial recorders and the first-ad flag set, so the first channel change
 * may show an ad.
 */
package tv.federal.ui.player;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.federal.WithStandInServer;
import tv.federal.data.responses.Channel;
import tv.federal.data.responses.Channels;
import tv.federal.domain.entities.AdsType;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.base.fragments.BaseFragment;
import tv.federal.ui.player.activities.PlayerContainerActivity;
import tv.federal.ui.player.fragments.NativePlayerFragment;
import tv.federal.ui.player.fragments.WebviewPlayerFragment;
import tv.federal.utils.AdUtils;
import tv.federal.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerContainerActivityTest extends WithStandInServer {
    Channels channels;
    /**
     * Kept so a test can close the container before opening another.
     */
    ActivityController<PlayerContainerActivity> opened;

    @Before
    public void loadChannels() throws Exception {
        server.clearFailures();
        channels = PlayerTests.channels();
        // Both interstitial classes are reset so their request logs count only this test's loads.
        InterstitialAd.reset();
        InterstitialAdLoader.reset();
        // Marks the next channel change as the session's first, which the interstitial test relies
        // on.
        AdUtils.setNeedToShowAdByFirstAdFlag();
    }

    /** Opens the container as the grid does, on the list's channel at position. */
    PlayerContainerActivity open(List<IChannel> list, int position, AdsType adsType) {
        // A bare activity is the caller; startPlayer's started intent is recorded by the shadow,
        // taken, and used to build the container.
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayerContainerActivity.startPlayer(caller, new ArrayList<>(list), position,
                channels.getSettings().getStats(), adsType, false, null, null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        opened = Robolectric.buildActivity(PlayerContainerActivity.class, intent).setup();
        PlayerTests.idle();
        return opened.get();
    }

    static Fragment page(PlayerContainerActivity activity) {
        PlayerTests.idle();
        // Of all fragments, the resumed BaseFragment is taken as the page on screen; null if none
        // is resumed.
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.isResumed() && f instanceof BaseFragment).findFirst().orElse(null);
    }

    static int channelId(Fragment page) {
        // Native pages carry the whole channel under key_channel, other pages only its id under
        // key_channel_id.
        return page instanceof NativePlayerFragment ? page.requireArguments().<IChannel>getParcelable("key_channel").getId()
                : page.requireArguments().getInt("key_channel_id");
    }

    static void swipe(PlayerContainerActivity activity, int position) {
        ((ViewPager2) activity.findViewById(R.id.vp_channels)).setCurrentItem(position);
        PlayerTests.idle();
    }

    List<IChannel> all() {
        return new ArrayList<>(channels.getChannels());
    }

    @Test
    public void swipesBetweenChannelsImmersiveAndBackCloses() {
        PlayerContainerActivity activity = open(all(), 1, AdsType.admob);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Exactly these two flags: sticky immersive mode with the navigation bar hidden.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags);
        // In the full list ids run one above positions: position 1 is id 2 and position 3 a
        // web-view page of id 4.
        assertEquals(2, channelId(page(activity)));

        swipe(activity, 0);
        assertEquals(1, channelId(page(activity)));
        swipe(activity, 3);
        assertTrue(page(activity) instanceof WebviewPlayerFragment);
        assertEquals(4, channelId(page(activity)));

        activity.getOnBackPressedDispatcher().onBackPressed();
        PlayerTests.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachPageStandsForItsOwnChannelWhenAChannelWithoutSourcesIsLeftOut() {
        List<IChannel> list = all();
        // A channel with no sources at list position 0: the pager leaves it out, so opening at
        // list position 1 shows id 1 and pager position 1 shows id 2.
        list.add(0, new Channel(9, "Без трансляции", "", new ArrayList<>(), 1));
        PlayerContainerActivity activity = open(list, 1, null);
        assertEquals(1, channelId(page(activity)));

        swipe(activity, 1);
        assertEquals(2, channelId(page(activity)));
        // The next source is the swiped-to channel's (its only one): the page stays on it.
        activity.onNextClick(true);
        assertEquals(2, channelId(page(activity)));
        // The first channel's saved source index is left untouched by the second channel's
        // next-source call.
        assertEquals(0, PreferenceUtils.getPref().getInt("key_source_index_Федеральный", 0));
    }

    @Test
    public void backClosesAPlayerOpenedOnAChannelWithoutSources() {
        List<IChannel> list = all();
        list.add(0, new Channel(9, "Без трансляции", "", new ArrayList<>(), 1));
        // Opened on the sourceless channel itself, back must still finish the activity.
        PlayerContainerActivity activity = open(list, 0, AdsType.admob);
        activity.getOnBackPressedDispatcher().onBackPressed();
        PlayerTests.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialAfterFirstChannelChangeThenByTimeNeverForSubscriptions() {
        InterstitialAd.testFill = true;
        List<IChannel> list = all();
        // Subscription channels are appended after the free list, putting one at position 5.
        list.addAll(channels.getSettings().getSubscriptions().get(0).getChannels());
        PlayerContainerActivity activity = open(list, 0, AdsType.admob);
        String unit = activity.getString(R.string.admob_interstitial_id);
        // Loads made while opening are the baseline; each shown ad loads the next one, adding one.
        long loads = InterstitialAd.requests().stream().filter(unit::equals).count();

        swipe(activity, 1);   // first change of the session: shown, then the next one loaded
        assertEquals(loads + 1, InterstitialAd.requests().stream().filter(unit::equals).count());
        swipe(activity, 0);   // within the settings' 600 s: none
        assertEquals(loads + 1, InterstitialAd.requests().stream().filter(unit::equals).count());

        // A last ad 601 s ago, just past the 600 s interval, makes the next change due.
        PreferenceUtils.edit().putLong("key_last_ad_time", System.currentTimeMillis() - 601_000).apply();
        swipe(activity, 5);   // due, but a subscription channel: none
        assertEquals(loads + 1, InterstitialAd.requests().stream().filter(unit::equals).count());
        swipe(activity, 3);
        assertEquals(loads + 2, InterstitialAd.requests().stream().filter(unit::equals).count());

        // Back with an ad due: the ad kept for closing is shown, then the player finishes.
        PreferenceUtils.edit().putLong("key_last_ad_time", 0).apply();
        activity.getOnBackPressedDispatcher().onBackPressed();
        PlayerTests.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yandexProviderLoadsAndShowsYandexInterstitials() {
        InterstitialAdLoader.testFill = true;
        PlayerContainerActivity activity = open(all(), 0, AdsType.yandex);
        // The yandex type loads only through the Yandex loader, once on open and again after the
        // first change, leaving the other log empty.
        assertEquals(List.of(activity.getString(R.string.yandex_interstitial_id)), InterstitialAdLoader.requests());
        swipe(activity, 1);
        assertEquals(2, InterstitialAdLoader.requests().size());
        assertTrue(InterstitialAd.requests().isEmpty());
    }

    @Test
    public void nextSourceIsKeptPerChannelAndWrapsAround() throws Exception {
        // A saved index of 5 for the second channel, beyond its sources.
        PreferenceUtils.edit().putInt("key_source_index_Новости 24", 5).apply();
        PlayerContainerActivity activity = open(all(), 0, null);
        // A saved index past the channel's sources falls back to the first.
        assertEquals(0, PreferenceUtils.getPref().getInt("key_source_index_Новости 24", -1));

        NativePlayerFragment nativePage = (NativePlayerFragment) page(activity);
        // The first channel's native page moves to its second source, a web view, and saves index
        // 1; the next call wraps to 0 and a native page.
        nativePage.requireView().findViewById(R.id.btn_next_source).performClick();
        assertTrue(page(activity) instanceof WebviewPlayerFragment);
        assertEquals(1, PreferenceUtils.getPref().getInt("key_source_index_Федеральный", -1));

        activity.onNextClick(true);
        assertTrue(page(activity) instanceof NativePlayerFragment);
        assertEquals(0, PreferenceUtils.getPref().getInt("key_source_index_Федеральный", -1));

        // A 404 on a channel with another source moves to it.
        PlayerTests.close(opened);
        // With the first channel's stream answering 404, the reopened player must switch to its
        // other source by itself.
        server.failPath("/hls/one/", 404);
        PlayerContainerActivity again = open(all(), 0, null);
        PlayerTests.waitFor("web-view source after the 404", 20_000, () -> page(again) instanceof WebviewPlayerFragment);
        assertEquals(1, PreferenceUtils.getPref().getInt("key_source_index_Федеральный", -1));
    }
}
