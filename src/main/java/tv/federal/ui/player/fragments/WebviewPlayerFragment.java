/*
 * The fragment plays a channel whose source is a web page. newInstance packs the URL, id and name
 * into arguments, and providePresenter rebuilds the presenter from them. The presenter then drives
 * the view through launchWebView, setFavorite and onSetScale. The WebView exists from
 * onViewCreated until onDestroyView, and resume and pause go both to the WebView and to the
 * presenter.
 */
package tv.federal.ui.player.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import moxy.presenter.InjectPresenter;
import moxy.presenter.ProvidePresenter;

import tv.federal.online.R;
import tv.federal.ui.base.fragments.BaseFragment;
import tv.federal.ui.player.models.WebviewPlayerChannel;
import tv.federal.ui.player.presenters.WebviewPlayerPresenter;
import tv.federal.ui.player.views.WebviewPlayerView;

/**
 * Player page for a channel whose source is a web page: the page plays in a WebView, with the
 * favourite control over it.
 */
public class WebviewPlayerFragment extends BaseFragment implements WebviewPlayerView {

    @InjectPresenter
    WebviewPlayerPresenter presenter;

    private WebView webView;
    private View btnFavorite;

    public static WebviewPlayerFragment newInstance(WebviewPlayerChannel channel) {
        Bundle args = new Bundle();
        // These three keys must match the ones providePresenter reads back.
        args.putString("key_url", channel.getUrl());
        args.putInt("key_channel_id", channel.getId());
        args.putString("key_channel_name", channel.getChannelName());
        WebviewPlayerFragment fragment = new WebviewPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @ProvidePresenter
    WebviewPlayerPresenter providePresenter() {
        // requireArguments throws IllegalStateException if the fragment was built without
        // newInstance.
        Bundle args = requireArguments();
        return new WebviewPlayerPresenter(args.getString("key_url"), args.getInt("key_channel_id"),
                args.getString("key_channel_name"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        btnFavorite = view.findViewById(R.id.btn_favorite);
        // The button only reports the click. Its look changes only when the presenter calls
        // setFavorite.
        btnFavorite.setOnClickListener(v -> presenter.provideFavoriteClick());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed before the presenter hears of it, and on pause it is paused
        // before the presenter hears of it.
        webView.onResume();
        presenter.provideScreenResumed();
    }

    // A page swiped away or left must stop playing.
    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        presenter.provideScreenPaused();
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed together with its view hierarchy; the next onViewCreated finds
        // a new one.
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void launchWebView(String url) {
        // Player pages need JavaScript and DOM storage to run, so both are turned on before the
        // page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With this off, media on the page may start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Links of the player page open in the same view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void setFavorite(boolean isFavorite) {
        btnFavorite.setActivated(isFavorite);
    }

    @Override
    public void onSetScale(Float scale) {
        // Both axes get the same factor around the view's pivot, so the page keeps its
        // proportions.
        webView.setScaleX(scale);
        webView.setScaleY(scale);
    }
}
