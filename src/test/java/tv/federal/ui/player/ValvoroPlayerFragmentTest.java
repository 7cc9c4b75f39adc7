/*
 * Checks that a ValvoroPlayerFragment, hosted in a bare FragmentActivity and given a channel whose
 * config URL points at the test server, starts a stream built from that config, and that the
 * controls on its child page reach the player and the recorded analytics events. Both tests poll
 * with runUntil, driving the main looper, while playingUrl digs the current media item out of the
 * fragment's StyledPlayerView and text reads labels from the first child fragment's view. runUntil
 * is static and package-visible, and ValvoroAdSlotsTest reuses it.
 */
package tv.federal.ui.player;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.function.BooleanSupplier;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.federal.WithStandInServer;
import tv.federal.online.R;
import tv.federal.ui.player.fragments.ValvoroPlayerFragment;
import tv.federal.ui.player.models.ValvoroPlayerChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValvoroPlayerFragmentTest extends WithStandInServer {
    /**
     * Each round advances the looper's simulated clock by 50 ms and sleeps 50 ms of real time, so
     * the two clocks move together. Unlike PlayerTests.waitFor it never fails on timeout: it just
     * returns, and the caller's own assertion reports what is missing. With 20_000 ms that is at
     * most 400 rounds.
     */
    static void runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The player's retries wait on the Android clock, which moves here as the real one does.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs tasks posted during the last sleep, so state reached just as the loop ended is
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null if any step is missing (no root view, no player view, no player, no current
     * item). This lets it be polled before the fragment has a view or a player has been attached.
     */
    static String playingUrl(View root) {
        StyledPlayerView view = root == null ? null : root.findViewById(R.id.player_view);
        Player player = view == null ? null : view.getPlayer();
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    @Test
    public void valvoroChannelPlaysFromItsRemoteConfig() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ValvoroPlayerFragment fragment = ValvoroPlayerFragment.newInstance(new ValvoroPlayerChannel(
                3, "Кино", server.baseUrl() + "/logos/kino.png", server.baseUrl() + "/player/config/kino.json", true));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        runUntil(() -> playingUrl(fragment.getView()) != null, 20_000);

        String url = playingUrl(fragment.getView());
        // The URL must be the HLS playlist with wmsAuthSign as its first query parameter and the
        // session parameter at the end. The URL is also the assertion message, so a failure shows
        // what was actually played.
        assertTrue(url, url != null && url.startsWith(server.baseUrl() + "/hls/one/playlist.m3u8?wmsAuthSign=") && url.endsWith("&s=stand-in-session"));
    }

    @Test
    public void playerPageControlsReachThePresenterAndThePlayer() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ValvoroPlayerFragment fragment = ValvoroPlayerFragment.newInstance(new ValvoroPlayerChannel(
                5, "Музыка", server.baseUrl() + "/logos/music.png", server.baseUrl() + "/player/config/music.json", false));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The config's order puts DASH first; its manifest is missing on the stand-in, so the HLS stream follows.
        runUntil(() -> String.valueOf(playingUrl(fragment.getView())).contains("/hls/one/") && text(fragment, R.id.tv_current_program).length() > 0, 20_000);
        // The exact DASH request line, with its session parameter, must appear in the log. This
        // shows the fallback to HLS came after DASH was tried.
        assertTrue(server.requests().contains("GET /player/dash/music.mpd?s=stand-in-session"));
        assertTrue(playingUrl(fragment.getView()), playingUrl(fragment.getView()).contains("/hls/one/playlist.m3u8"));
        // The controls live in the first child fragment's view, not in the outer fragment's view.
        View page = fragment.getChildFragmentManager().getFragments().get(0).getView();
        // The events recorded while loading are cleared here, so index 0 below is the zoom event.
        FirebaseAnalytics.reset();

        assertEquals(View.GONE, page.findViewById(R.id.btn_next_source).getVisibility());
        assertTrue(text(fragment, R.id.tv_next_program).length() > 0);

        page.findViewById(R.id.btn_zoom_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.findViewById(R.id.exo_content_frame).getScaleX() > 1f);
        assertEquals("zoom_in", FirebaseAnalytics.events().get(0).name());

        // The state is read first because the test expects a toggle, not a fixed value.
        boolean favourite = page.findViewById(R.id.btn_favorite).isActivated();
        page.findViewById(R.id.btn_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!favourite, page.findViewById(R.id.btn_favorite).isActivated());

        page.findViewById(R.id.btn_volume).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.findViewById(R.id.btn_volume).isActivated());
        // The volume button both drops its activated state and sets the player's volume to exactly
        // 0 (delta 0).
        assertEquals(0f, ((StyledPlayerView) page.findViewById(R.id.player_view)).getPlayer().getVolume(), 0f);

        // bufferingStart is called directly; the last recorded event must carry the channel's name
        // under "channel".
        fragment.bufferingStart();
        assertEquals("Музыка", FirebaseAnalytics.events().get(FirebaseAnalytics.events().size() - 1).params().getString("channel"));
    }

    /**
     * Returns "" rather than null when there is no child fragment yet or the id is absent. That is
     * why a condition such as text(...).length() > 0 can be polled from the start.
     */
    static String text(ValvoroPlayerFragment fragment, int id) {
        View page = fragment.getChildFragmentManager().getFragments().isEmpty() ? null
                : fragment.getChildFragmentManager().getFragments().get(0).getView();
        TextView view = page == null ? null : page.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
