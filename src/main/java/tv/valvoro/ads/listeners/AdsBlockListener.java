/*
 * Callbacks for ad requests, their errors, preparation, and the start and end of an ad block.
 */
package tv.valvoro.ads.listeners;

import tv.valvoro.ads.entries.AdData;

public abstract class AdsBlockListener {
    abstract public void onAdRequest(final AdData result);
    abstract public void onAdRequestError(final String event, final Throwable throwable);
    abstract public void onAdsBlockStarted();
    abstract public void onAdsBlockCompleted();
    abstract public void onAdPrepared(final boolean state);
}
