/*
 * Callbacks for each stage of processing an ad, from unwrapping and tracking through playback; a
 * subclass must implement all eight.
 */
package tv.valvoro.ads.listeners;

import tv.valvoro.ads.entries.AdData;

public abstract class AdProcessingListener {
    abstract public void onGotWrapperAd(AdData result);
    abstract public void onGotNoBannerWhileUnwrap(AdData result);
    abstract public void onGotErrorWhileUnwrap(AdData result, Throwable error);
    abstract public void onTrackingFailed(AdData result);
    abstract public void onEndProcessingAd(AdData result);
    abstract public void onStartPlayingAd(AdData result);
    abstract public void onEndPlayingAd(AdData result);

    abstract public void onCreativeLoaded(AdData ad);
}
