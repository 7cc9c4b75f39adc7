package tv.federal.ui.player;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import tv.federal.online.R;
import tv.federal.ui.player.fragments.ValvoroPlayerFragment;
import tv.federal.ui.player.models.ValvoroPlayerChannel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValvoroPlayerFragmentTest {
    static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        System.setProperty("federal.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("federal.server");
    }

    static void runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        assertTrue(url, url != null && url.startsWith(server.baseUrl() + "/hls/one/playlist.m3u8?wmsAuthSign=") && url.endsWith("&s=stand-in-session"));
    }
}
