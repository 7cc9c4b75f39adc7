// Stand-in for Yandex Mobile Ads' InstreamAdBreakEventListener: ad break callbacks that Inroll sends.
package com.yandex.mobile.ads.instream;

public interface InstreamAdBreakEventListener {
    void onInstreamAdBreakPrepared();

    void onInstreamAdBreakStarted();

    void onInstreamAdBreakCompleted();

    void onInstreamAdBreakError(String message);
}
