/*
 * Drives the native player fragment end to end under Robolectric against the HTTP server from the
 * base class, whose recorded request lines ("GET /path?query") are the main evidence. Each test
 * builds a fragment from a channel of the list fetched before it, hosts it through PlayerTests,
 * waits on requests or player state, then checks views, preferences and the player. Failures are
 * injected per path prefix with failPath and cleared before every test, so each test starts from a
 * server without injected failures. Hosts opened with show are collected and closed after each
 * test unless the test already destroyed them.
 */
package tv.federal.ui.player;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.federal.WithStandInServer;
import tv.federal.data.models.ChannelModel;
import tv.federal.data.models.StreamQuality;
import tv.federal.data.responses.Ad;
import tv.federal.data.responses.Channels;
import tv.federal.data.responses.NativeSource;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.player.fragments.NativePlayerFragment;
import tv.federal.ui.player.models.NativePlayerChannel;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativePlayerFragmentTest.ShadowAdvertisingIdClient.class)
public class NativePlayerFragmentTest extends WithStandInServer {
    /**
     * Fetched fresh before each test; index 0 plays from /hls/one/ and index 1 from /hls/news/, as
     * the awaited requests show.
     */
    Channels channels;

    /** Play services are not on this device: the advertising id the IMA tags carry. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // This fixed id is what the mid-roll tag check expects after eid2=.
            return new AdvertisingIdClient.Info("test-gaid", false);
        }
    }

    /**
     * Every host opened in a test, so closeHosts can shut the ones still running.
     */
    final List<ActivityController<FragmentActivity>> hosts = new ArrayList<>();

    ActivityController<FragmentActivity> show(NativePlayerFragment fragment) {
        ActivityController<FragmentActivity> host = PlayerTests.host(fragment);
        hosts.add(host);
        return host;
    }

    @After
    public void closeHosts() {
        // A host already closed inside the test is skipped, so it is not closed twice.
        hosts.stream().filter(h -> !h.get().isDestroyed()).forEach(PlayerTests::close);
    }

    @Before
    public void loadChannels() throws Exception {
        server.clearFailures();
        channels = PlayerTests.channels();
    }

    /**
     * The false flag and the two nulls are the ad arguments, which the ad tests pass as true with
     * the settings' tags; hasMore only reaches NativePlayerChannel.
     */
    NativePlayerFragment nativePlayer(int index, boolean hasMore) {
        return NativePlayerFragment.Companion.newInstance(playerChannel(index, null, hasMore), false, null, null);
    }

    /**
     * A null source falls back to the channel's first source, cast to NativeSource, so the index
     * must name a channel whose first source is native; the list's stats settings go along.
     */
    NativePlayerChannel playerChannel(int index, NativeSource source, boolean hasMore) {
        IChannel channel = channels.getChannels().get(index);
        return new NativePlayerChannel(channel, source != null ? source : (NativeSource) channel.getSources().get(0),
                channels.getSettings().getStats(), hasMore);
    }

    static Player player(NativePlayerFragment fragment) {
        // Reaches the player through the StyledPlayerView in the fragment's layout; requireView
        // throws if the fragment has no view yet.
        return ((StyledPlayerView) fragment.requireView().findViewById(R.id.player)).getPlayer();
    }

    static String uri(Player player) {
        // Throws a NullPointerException when no item is set, so tests call it only after waiting
        // for playback.
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void playsTheStreamWithNowAndNextQualityVolumeAndFavourite() throws Exception {
        NativePlayerFragment fragment = nativePlayer(0, true);
        show(fragment);
        View view = fragment.requireView();
        TextView current = view.findViewById(R.id.tv_current_program);
        // Both the chunk list request and the programme text arrive asynchronously, so the test
        // waits up to 15 s for both.
        PlayerTests.waitFor("chunk list and programme", 15_000, () -> has("GET /hls/one/chunks.m3u8") && current.length() > 0);

        Player player = player(fragment);
        NativeSource source = (NativeSource) channels.getChannels().get(0).getSources().get(0);
        // Without Wi-Fi or a tablet-width qualifier the default is the SQ stream, as the quality
        // test shows.
        assertEquals(source.getStreamSQ(), uri(player));
        assertTrue(player.getPlayWhenReady());
        assertTrue(((TextView) view.findViewById(R.id.tv_next_program)).getText().toString().startsWith("Через"));
        assertTrue(has("GET /api/android/program?id=1"));
        assertTrue(has("GET /adfox/tick?channel=1"));
        // More than one source: the button, and the tooltip once per install.
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_next_source).getVisibility());
        assertTrue(PreferenceUtils.getPref().getBoolean("key_is_shown_next_source_tooltip", false));

        // Ticking the HQ box and confirming swaps the media item to the HQ URL, which is then
        // fetched under /hls/one_hq/.
        view.findViewById(R.id.qualityButton).performClick();
        PlayerTests.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cb_hq).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerTests.waitFor("HQ chunk list", 15_000, () -> has("GET /hls/one_hq/chunks.m3u8"));
        assertEquals(source.getStreamHQ(), uri(player));

        view.findViewById(R.id.btn_volume).performClick();
        // The volume button mutes: volume 0 and the button no longer activated.
        assertEquals(0f, player.getVolume(), 0f);
        assertFalse(view.findViewById(R.id.btn_volume).isActivated());

        view.findViewById(R.id.btn_favorite).performClick();
        assertTrue(view.findViewById(R.id.btn_favorite).isActivated());
        // Favourites are kept as a string set of channel ids; channel 0 has id 1.
        assertTrue(PreferenceUtils.getPref().getStringSet("key_favorite_channel_ids", null).contains("1"));
    }

    @Test
    public void statisticsTickIsBuiltFromThePlaylistAndWatchTimeIsReported() throws Exception {
        ActivityController<FragmentActivity> host = show(nativePlayer(0, false));
        // The statistics tick path begins with /V13a**; it is awaited before being parsed.
        PlayerTests.waitFor("Mediascope tick", 15_000, () -> has("GET /V13a**"));

        // The first matching request line is checked for its fixed prefix and suffix, around the
        // two numeric fields fts and vts parsed below.
        String tick = server.requests().stream().filter(r -> r.startsWith("GET /V13a**")).findFirst().get();
        assertTrue(tick, tick.startsWith("GET /V13a**catid:1:vcid:101:vcver:1:fts:"));
        assertTrue(tick, tick.endsWith(":app:tv.federal.online**federal_one/ru/UTF-8/tmsec=federal_one_app/"));
        // fts is the first programme date-time of the session's chunk list: a segment start.
        Matcher fts = Pattern.compile(":fts:(\\d+):vts:(\\d+):").matcher(tick);
        assertTrue(fts.find());
        long chunkTime = Long.parseLong(fts.group(1));
        // fts must be a multiple of 6 (1200 passes, 1203 fails), and vts may exceed it by at most
        // 30.
        assertEquals(0, chunkTime % 6);
        assertTrue(Long.parseLong(fts.group(2)) - chunkTime <= 30);
        // The chunk list was asked for with the session id from the master playlist.
        assertTrue(server.requests().stream().anyMatch(r -> r.matches("GET /hls/one/chunks\\.m3u8\\?nimblesessionid=\\d+&wmsAuthSign=.+")));

        // Just over 2 s of playback, so the watch time recorded when the host closes reaches 2.
        Thread.sleep(2100);
        PlayerTests.close(host);
        assertTrue(Utils.getWatchTime() >= 2);
        // Fetching the channel list again sends the app's properties, whose watch_time must carry
        // the time just recorded.
        PlayerTests.channels();
        assertTrue((Long) server.lastProperties().get("watch_time") >= 2);
    }

    @Test
    public void notFoundWithoutOtherSourcePollsUntilTheStreamIsBack() throws Exception {
        // Requests made before this player starts are left out of the statistics check at the end
        // by this offset.
        int start = server.requests().size();
        // Every request under /hls/news/ answers 404, and with hasMore false there is no other
        // source to move to.
        server.failPath("/hls/news/", 404);
        NativePlayerFragment fragment = nativePlayer(1, false);
        ActivityController<FragmentActivity> host = show(fragment);
        // startAsValvoro: the logo shows, then goes.
        View logo = fragment.requireView().findViewById(R.id.fl_valvoro_logo_container);
        assertEquals(View.VISIBLE, logo.getVisibility());
        PlayerTests.waitFor("player error", 20_000, () -> player(fragment).getPlayerError() != null);
        // The logo container is hidden once the error has arrived.
        assertEquals(View.GONE, logo.getVisibility());

        // Only requests from here on count: with failures cleared, the fragment must fetch the
        // playlist again and play without error.
        int before = server.requests().size();
        server.clearFailures();
        PlayerTests.waitFor("stream played again", 15_000, () -> player(fragment).getPlayerError() == null
                && server.requests().subList(before, server.requests().size()).contains("GET /hls/news/media.m3u8"));
        // After recovering, the player still stops playing when its host pauses.
        host.pause();
        assertFalse(player(fragment).getPlayWhenReady());
        // This source sends no statistics.
        assertTrue(server.requests().subList(start, server.requests().size()).stream().noneMatch(r -> r.startsWith("GET /V13a")));
    }

    @Test
    public void forbiddenReloadsTheChannelListAndPlaysItsFirstNativeSource() throws Exception {
        // A 403 on the stream path makes the fragment fetch the channel list again.
        server.failPath("/hls/one/", 403);
        NativePlayerFragment fragment = nativePlayer(0, false);
        ActivityController<FragmentActivity> host = show(fragment);
        // Counted after the host is up, so the wait needs a reload beyond any fetch made at start.
        long before = count("GET /api/v6/android/channels");

        PlayerTests.waitFor("channel list reloaded", 20_000, () -> count("GET /api/v6/android/channels") > before);
        server.clearFailures();
        // No error and STATE_BUFFERING show the reloaded source was prepared; its URL carries a
        // wmsAuthSign query.
        PlayerTests.waitFor("stream played again", 20_000, () -> player(fragment).getPlayerError() == null
                && player(fragment).getPlaybackState() == Player.STATE_BUFFERING);
        assertTrue(uri(player(fragment)).contains("/hls/one/playlist.m3u8?wmsAuthSign="));
        // Recovered, the player stops like any other when its page goes.
        host.pause();
        assertFalse(player(fragment).getPlayWhenReady());
    }

    @Test
    public void statisticsStopWhenAPlayerInErrorIsLeft() throws Exception {
        server.failPath("/hls/one/", 404);
        NativePlayerFragment fragment = nativePlayer(0, false);
        ActivityController<FragmentActivity> host = show(fragment);
        PlayerTests.waitFor("player error", 20_000, () -> player(fragment).getPlayerError() != null);
        host.pause();
        // Half a second lets requests already under way finish before the baseline is counted.
        Thread.sleep(500);
        // The statistics ask for the failing playlist again each second until they are stopped.
        long before = count("GET /hls/one/");
        // At one request per second, 2.5 s would add about two if the statistics still ran.
        Thread.sleep(2500);
        assertEquals(before, count("GET /hls/one/"));
    }

    @Test
    public void zoomStaysWithinBoundsAndIsKeptPerChannel() throws Exception {
        NativePlayerFragment fragment = nativePlayer(1, false);
        ActivityController<FragmentActivity> host = show(fragment);
        View frame = fragment.requireView().findViewById(R.id.exo_content_frame);
        // Ten steps up stop at the 1.3 ceiling and twenty down at the 0.7 floor; one more step up
        // gives 0.75, so each step is 0.05.
        for (int i = 0; i < 10; i++) fragment.requireView().findViewById(R.id.btn_zoom_up).performClick();
        assertEquals(1.3f, frame.getScaleX(), 0.001f);
        for (int i = 0; i < 20; i++) fragment.requireView().findViewById(R.id.btn_zoom_down).performClick();
        assertEquals(0.7f, frame.getScaleY(), 0.001f);
        fragment.requireView().findViewById(R.id.btn_zoom_up).performClick();
        // Closing keeps channel 1's scale: a new fragment for it starts at 0.75, while channel 0
        // keeps the default 1.
        PlayerTests.close(host);

        NativePlayerFragment again = nativePlayer(1, false);
        show(again);
        assertEquals(0.75f, again.requireView().findViewById(R.id.exo_content_frame).getScaleX(), 0.001f);
        NativePlayerFragment other = nativePlayer(0, false);
        show(other);
        assertEquals(1f, other.requireView().findViewById(R.id.exo_content_frame).getScaleX(), 0f);
    }

    @Test
    public void qualityDefaultsToHqOnTabletOrWifiElseSq() {
        IChannel one = channels.getChannels().get(0);
        NativeSource both = (NativeSource) one.getSources().get(0);
        // Without Wi-Fi or a tablet-width qualifier both channels start on SQ.
        assertEquals(StreamQuality.sq, new ChannelModel(one, both).getStreamQuality());
        IChannel news = channels.getChannels().get(1);
        assertEquals(StreamQuality.sq, new ChannelModel(news, (NativeSource) news.getSources().get(0)).getStreamQuality());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network switches the default to HQ; it is removed again so the tablet
        // check stands alone.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(StreamQuality.hq, new ChannelModel(one, both).getStreamQuality());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        // The sw600dp qualifier alone, with Wi-Fi gone, also selects HQ.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(StreamQuality.hq, new ChannelModel(one, both).getStreamQuality());
        // A source with only an HQ URL plays that URL even on a narrow sw320dp screen, where SQ
        // would be the default.
        NativeSource hqOnly = new NativeSource(null, both.getStreamHQ(), null, false, false);
        RuntimeEnvironment.setQualifiers("sw320dp");
        assertEquals(both.getStreamHQ(), new ChannelModel(one, hqOnly).getStream());
    }

    @Test
    public void firstChannelGetsPreRollAndMidRollsAfterAnAdCue() throws Exception {
        Ad ad = channels.getSettings().getAd();
        @SuppressWarnings("unchecked") ArrayList<String> midRolls = ad.getFirstChannelMidRollTags();
        // A native source on the server's ad-cue playlist, played with ads on and the first
        // channel's pre-roll and mid-roll tags.
        NativeSource cued = new NativeSource(server.baseUrl() + "/watching/ad-cue.m3u8", null, null, false, false);
        NativePlayerFragment fragment = NativePlayerFragment.Companion.newInstance(playerChannel(0, cued, false),
                true, ad.getFirstChannelPreRollTag(), midRolls);
        show(fragment);

        // The last IMA loader built, taken right after show so its start count and events can be
        // used.
        ImaAdsLoader loader = ImaAdsLoader.lastBuilt();
        // The loader is started from the main looper once the player has prepared the item.
        PlayerTests.waitFor("mid-roll item", 15_000, () -> player(fragment).getCurrentMediaItem() != null
                && adTag(fragment).contains("slot=midroll1") && loader.getStartCount() >= 2);
        assertTrue(loader.getStartCount() >= 2);
        // The tag is the first mid-roll with three parameters appended: random digits, eid1 as
        // digits then a 36-character id after a colon, and eid2 the advertising id from the
        // shadow.
        assertTrue(adTag(fragment), adTag(fragment).matches(Pattern.quote(midRolls.get(0))
                + "&random=\\d+&eid1=\\d+:[0-9a-f-]{36}&eid2=test-gaid"));
        // The content item itself stays the cued SQ stream; the ads ride on its ads configuration.
        assertEquals(cued.getStreamSQ(), uri(player(fragment)));
        // Each finished ad plays the next queued mid-roll, at once (the playlist's next load, still
        // opening with the cue, queues the mid-rolls again from the first).
        loader.fireAdEvent(AdEvent.AdEventType.COMPLETED);
        assertTrue(adTag(fragment).contains("slot=midroll2"));
    }

    @Test
    public void otherChannelsAndDisabledAdsGetNoImaAd() throws Exception {
        // Ads on and tags given, but channel 1 is not the first channel, so its item gets no ads
        // configuration.
        NativePlayerFragment fragment = NativePlayerFragment.Companion.newInstance(playerChannel(1, null, false),
                true, channels.getSettings().getAd().getFirstChannelPreRollTag(), channels.getSettings().getAd().getFirstChannelMidRollTags());
        show(fragment);
        PlayerTests.waitFor("playlist", 15_000, () -> has("GET /hls/news/media.m3u8"));
        assertNull(player(fragment).getCurrentMediaItem().localConfiguration.adsConfiguration);
    }

    /**
     * Asserts an ads configuration exists before reading its tag, so a missing ad fails as an
     * assertion rather than a NullPointerException.
     */
    static String adTag(NativePlayerFragment fragment) {
        MediaItem.AdsConfiguration ads = player(fragment).getCurrentMediaItem().localConfiguration.adsConfiguration;
        assertNotNull(ads);
        return ads.adTagUri.toString();
    }

    static boolean has(String prefix) {
        return count(prefix) > 0;
    }

    /**
     * Request lines begin with the method, so prefixes start with "GET "; a prefix can match
     * several lines, which count returns.
     */
    static long count(String prefix) {
        List<String> requests = server.requests();
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }
}
