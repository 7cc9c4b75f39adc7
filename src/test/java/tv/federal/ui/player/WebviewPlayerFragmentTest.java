/*
 * Gets the channel list the way the splash hands it on and takes the fourth channel's first source
 * as a web page URL. It then checks that WebviewPlayerFragment loads that page with JavaScript
 * enabled, and that its favourite button toggles both its own state and the stored favourite ids.
 */
package tv.federal.ui.player;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.federal.WithStandInServer;
import tv.federal.data.responses.Channels;
import tv.federal.data.responses.WebviewSource;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.player.fragments.WebviewPlayerFragment;
import tv.federal.ui.player.models.WebviewPlayerChannel;
import tv.federal.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewPlayerFragmentTest extends WithStandInServer {
    @Test
    public void loadsTheChannelPageWithFavourite() throws Exception {
        Channels channels = PlayerTests.channels();
        IChannel sport = channels.getChannels().get(3);
        // The cast expects the channel's first source to be a WebviewSource; any other kind throws
        // ClassCastException here.
        String url = ((WebviewSource) sport.getSources().get(0)).getUrl();
        // Id "4" is stored as a favourite before the fragment is created, and the button is
        // expected to start activated, so this relies on the channel at index 3 having id 4.
        PreferenceUtils.edit().putStringSet("key_favorite_channel_ids", java.util.Set.of("4")).apply();

        WebviewPlayerFragment fragment = WebviewPlayerFragment.newInstance(new WebviewPlayerChannel(sport.getId(), sport.getName(), url));
        PlayerTests.host(fragment);

        WebView webView = fragment.requireView().findViewById(R.id.web_view);
        assertEquals(server.baseUrl() + "/web/sport.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        View favorite = fragment.requireView().findViewById(R.id.btn_favorite);
        assertTrue(favorite.isActivated());
        // No looper idle follows the click: the asserts expect the button and the stored set to
        // change during performClick itself.
        favorite.performClick();
        assertFalse(favorite.isActivated());
        assertFalse(PreferenceUtils.getPref().getStringSet("key_favorite_channel_ids", null).contains("4"));
    }
}
