/*
 * Extends the base player view with one call that launches a web view for a URL.
 */
package tv.federal.ui.player.views;

import tv.federal.ui.base.views.BasePlayerView;

public interface WebviewPlayerView extends BasePlayerView {
    void launchWebView(String url);
}
