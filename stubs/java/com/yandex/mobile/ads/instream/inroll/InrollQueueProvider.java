// Stand-in for Yandex Mobile Ads' InrollQueueProvider: gives the inrolls of an InstreamAd as a queue.
package com.yandex.mobile.ads.instream.inroll;

import android.content.Context;
import com.yandex.mobile.ads.instream.InstreamAd;
import com.yandex.mobile.ads.instream.InstreamAdBreakQueue;

public class InrollQueueProvider {
    private final InstreamAd ad;

    public InrollQueueProvider(Context context, InstreamAd ad) { this.ad = ad; }

    public InstreamAdBreakQueue getQueue() { return new InstreamAdBreakQueue(ad.getInrolls()); }
}
