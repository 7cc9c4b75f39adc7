package tv.federal.ui.player;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tv.federal.WithStandInServer;
import tv.federal.online.R;
import tv.federal.ui.player.fragments.ValvoroPlayerFragment;
import tv.federal.ui.player.models.ValvoroPlayerChannel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.federal.ui.player.NativePlayerFragmentTest.count;
import static tv.federal.ui.player.ValvoroPlayerFragmentTest.runUntil;

/**
 * The player SDK's ad slots on a valvoro channel whose remote config (stubs/data/player/config/ads.json)
 * has a pre-roll, a mid-roll and a pause-roll, each a VAST answer of the backend stand-in. No decoder
 * runs here, so an ad ends in a media error: what counts is what the SDK requested and tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvoroAdSlotsTest extends WithStandInServer {
    /** Requests before this test's start are not looked at. */
    private static int from;
    /**
     * Null until start() runs; the After method closes it.
     */
    private ActivityController<FragmentActivity> host;

    /** The player is closed, so that it sends nothing into the next test. */
    @After
    public void closeHost() {
        if (host != null) PlayerTests.close(host);
    }

    private ValvoroPlayerFragment start() {
        return start("ads");
    }

    private ValvoroPlayerFragment start(String config) {
        // Marks where this test's requests begin; indexOf and tracked look only from here.
        from = server.requests().size();
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = host.get();
        // The config URL is built from the name: "ads" gives /player/config/ads.json.
        ValvoroPlayerFragment fragment = ValvoroPlayerFragment.newInstance(new ValvoroPlayerChannel(
                7, "Реклама", server.baseUrl() + "/logos/ads.png", server.baseUrl() + "/player/config/" + config + ".json", false));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static int indexOf(String part) {
        List<String> requests = server.requests();
        // Returns an index into the whole request list, not one relative to from. Returns -1 when
        // no request since from contains part.
        for (int i = from; i < requests.size(); i++) if (requests.get(i).contains(part)) return i;
        return -1;
    }

    /** A creative_start pixel of the tracking config, for the slot's VAST URL. */
    private static boolean tracked(String event, String slot) {
        // The slot may come URL-encoded inside a parameter (slot%3Dpre) or plain (slot=pre). Any
        // event name is accepted, not only creative_start.
        return server.requests().subList(from, server.requests().size()).stream().anyMatch(r -> r.contains("/player/track/" + event)
                && (r.contains("slot%3D" + slot) || r.contains("slot=" + slot)));
    }

    @Test
    public void preRollIsRequestedAndTrackedBeforeTheMainStream() throws Exception {
        ValvoroPlayerFragment fragment = start();
        // 40 s covers the pre-roll request, its media error and the main playlist request that
        // follows.
        runUntil(() -> indexOf("/hls/one/playlist.m3u8") >= 0, 40_000);
        // The ad block's end empties the ad SDK's own views: the main video and the cast layout stay.
        assertNotNull(fragment.getView().findViewById(R.id.player_view));
        assertNotNull(fragment.getView().findViewById(R.id.cast_layout));

        int vast = indexOf("GET /vast/linear.xml?slot=pre");
        int stream = indexOf("/hls/one/playlist.m3u8");
        // The message lists every request, so a failure shows the order they came in.
        assertTrue(server.requests().toString(), vast >= 0 && stream > vast);
        // The ad's pixels go out on their own threads, and may still be on their way.
        runUntil(() -> tracked("creative_end", "pre") && indexOf("GET /adfox/event/error?ad=linear-1") >= 0, 5_000);
        assertTrue(server.requests().toString(), tracked("creative_start", "pre") && tracked("creative_end", "pre"));
        assertTrue(indexOf("GET /adfox/event/error?ad=linear-1") >= 0);
        assertTrue(indexOf("GET /player/track/vast_loaded?nobanner=0") >= 0);
    }

    /** The second of the stand-in's 20-second ad-schedule cycle, whose slot runs from 6 to 18 s. */
    private static long cycleSecond() {
        // Example: at epoch second 1_000_007 this gives 7, inside the 6–18 s slot.
        return System.currentTimeMillis() / 1000 % 20;
    }

    @Test
    public void midRollPlaysInTheScheduledSlotAlsoAfterAPauseShorterThanThePauseRollDelay() throws Exception {
        ValvoroPlayerFragment fragment = start();
        runUntil(() -> indexOf("/hls/one/playlist.m3u8") >= 0, 40_000);
        assertTrue(indexOf("GET /player/adschedule/ads.json") >= 0);

        // The slot's mid-roll is preloaded 3 s ahead; the main stream is paused and played again
        // before the slot, within the pause-roll's delay.
        runUntil(() -> cycleSecond() >= 1 && cycleSecond() < 3, 25_000);
        long preloads = count("GET /vast/linear.xml?slot=mid");
        runUntil(() -> count("GET /vast/linear.xml?slot=mid") > preloads, 5_000);
        // The preload must land before second 6; otherwise the slot began before the pause.
        assertTrue(server.requests().toString(), count("GET /vast/linear.xml?slot=mid") > preloads && cycleSecond() < 6);
        // Moves the start mark, so the checks below see only what follows the pause.
        from = server.requests().size();
        fragment.getView().findViewById(R.id.pause_button).performClick();
        // Runs the pause click's posted work before play is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        fragment.getView().findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        runUntil(() -> tracked("creative_start", "mid"), 10_000);
        assertTrue(server.requests().toString(), tracked("creative_start", "mid"));
        runUntil(() -> tracked("creative_end", "mid"), 10_000);
        assertTrue(tracked("creative_end", "mid"));
        // The pause was shorter than the pause-roll delay, so no pause-roll VAST may have been
        // requested.
        assertTrue(indexOf("GET /vast/linear.xml?slot=pause") < 0);
    }

    @Test
    public void pauseRollComesAfterThePauseDelay() throws Exception {
        ValvoroPlayerFragment fragment = start();
        runUntil(() -> indexOf("/hls/one/playlist.m3u8") >= 0, 40_000);
        View pause = fragment.getView().findViewById(R.id.pause_button);

        pause.performClick();
        // Taken after the click, so the gap measured below can only be shorter than the real one.
        long pausedAt = System.currentTimeMillis();
        runUntil(() -> indexOf("GET /vast/linear.xml?slot=pause") >= 0, 10_000);
        assertTrue(server.requests().toString(), indexOf("GET /vast/linear.xml?slot=pause") >= 0);
        // The pause-roll request must come at least 1 s after the pause.
        assertTrue(System.currentTimeMillis() - pausedAt >= 1_000);
        runUntil(() -> tracked("creative_start", "pause"), 10_000);
        assertTrue(tracked("creative_start", "pause"));
    }

    @Test
    public void anAdCountsAsTheFirstPlayForTheLoadingWarning() throws Exception {
        // vpaid.json: the warning comes 2 s without a first play or ad; the VPAID pre-roll runs no
        // script here, so it lasts until its time is up.
        start("vpaid");
        runUntil(() -> tracked("creative_start", "pre"), 30_000);
        long started = System.currentTimeMillis();
        // Waits 3 s, past the 2 s warning delay, while the looper keeps moving.
        runUntil(() -> System.currentTimeMillis() - started > 3_000, 5_000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The main playlist is not yet requested, so only the ad can have held the warning off.
        assertTrue(tracked("creative_start", "pre") && indexOf("/hls/one/playlist.m3u8") < 0);
        // A dialog that was shown and then closed also passes; only a dialog still showing fails.
        assertFalse(dialog != null && dialog.isShowing());
    }
}
