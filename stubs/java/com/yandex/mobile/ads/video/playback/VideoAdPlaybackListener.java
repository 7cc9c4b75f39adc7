// Stand-in for Yandex Mobile Ads' VideoAdPlaybackListener: per-ad playback callbacks that Inroll sends.
package com.yandex.mobile.ads.video.playback;

import com.yandex.mobile.ads.video.playback.model.VideoAd;

public interface VideoAdPlaybackListener {
    void onAdPrepared(VideoAd ad);

    void onAdStarted(VideoAd ad);

    void onAdPaused(VideoAd ad);

    void onAdResumed(VideoAd ad);

    void onAdCompleted(VideoAd ad);

    void onAdSkipped(VideoAd ad);

    void onAdStopped(VideoAd ad);

    void onAdError(VideoAd ad);

    void onAdClicked(VideoAd ad);

    void onImpression(VideoAd ad);

    void onVolumeChanged(VideoAd ad, float volume);
}
