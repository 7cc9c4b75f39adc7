// Stand-in for Yandex Mobile Ads' InstreamAdBreakQueue: hands out the ad breaks of an InstreamAd one by one, then null.
package com.yandex.mobile.ads.instream;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

public class InstreamAdBreakQueue {
    private final Queue<InstreamAdBreak> breaks;

    public InstreamAdBreakQueue(Collection<? extends InstreamAdBreak> breaks) { this.breaks = new ArrayDeque<>(breaks); }

    public synchronized InstreamAdBreak poll() { return breaks.poll(); }
}
