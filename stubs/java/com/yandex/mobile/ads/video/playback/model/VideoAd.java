// Stand-in for Yandex Mobile Ads' VideoAd: a media file and an info string, built by a test.
package com.yandex.mobile.ads.video.playback.model;

public class VideoAd {
    private final MediaFile mediaFile;
    private final String info;

    public VideoAd(String url, String info) {
        this.mediaFile = new MediaFile(url);
        this.info = info;
    }

    public MediaFile getMediaFile() { return mediaFile; }

    public String getInfo() { return info; }
}
