// Stand-in for ExoPlayer's IMA extension ImaAdsLoader: an AdsLoader that loads no ad, so content plays at once; a test can send ad events with fireAdEvent.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;

@SuppressWarnings("deprecation")
public final class ImaAdsLoader implements AdsLoader {
    private static ImaAdsLoader lastBuilt;
    private final AdEvent.AdEventListener adEventListener;
    private Player player;
    private int startCount;
    private int releaseCount;

    private ImaAdsLoader(AdEvent.AdEventListener adEventListener) { this.adEventListener = adEventListener; }

    /** Test hook: the loader most recently built, to reach one held privately by the app. */
    public static ImaAdsLoader lastBuilt() { return lastBuilt; }

    /** Test hook: sends an event of this type to the builder's AdEventListener. */
    public void fireAdEvent(AdEvent.AdEventType type) {
        if (adEventListener != null) adEventListener.onAdEvent(() -> type);
    }

    public Player getPlayer() { return player; }

    /** How many times start was called, i.e. how many ad-tagged items were prepared. */
    public int getStartCount() { return startCount; }

    public int getReleaseCount() { return releaseCount; }

    @Override
    public void setPlayer(Player player) { this.player = player; }

    @Override
    public void release() { releaseCount++; }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {}

    /** Reports a state with no ad groups at once, so the content plays without ads. */
    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
        startCount++;
        // The real loader requests the ad tag and plays its ads; this one never fetches anything.
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {}

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {}

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
            IOException exception) {}

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;

        public Builder(Context context) {}

        public Builder setAdEventListener(AdEvent.AdEventListener listener) {
            adEventListener = listener;
            return this;
        }

        public ImaAdsLoader build() { return lastBuilt = new ImaAdsLoader(adEventListener); }
    }
}
