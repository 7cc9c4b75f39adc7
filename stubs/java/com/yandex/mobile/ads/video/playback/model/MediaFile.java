// Stand-in for Yandex Mobile Ads' MediaFile: the url of a video ad's media.
package com.yandex.mobile.ads.video.playback.model;

public class MediaFile {
    private final String url;

    public MediaFile(String url) { this.url = url; }

    public String getUrl() { return url; }
}
