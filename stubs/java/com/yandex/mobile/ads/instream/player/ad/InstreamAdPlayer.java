// Stand-in for Yandex Mobile Ads' InstreamAdPlayer: the app's video player, which Inroll asks to prepare, play and pause its ad.
package com.yandex.mobile.ads.instream.player.ad;

import com.yandex.mobile.ads.video.playback.model.VideoAd;

public interface InstreamAdPlayer {
    void prepareAd(VideoAd ad);

    void playAd(VideoAd ad);

    void pauseAd(VideoAd ad);

    long getAdDuration(VideoAd ad);
}
