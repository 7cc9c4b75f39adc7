// Stand-in for the IMA SDK's AdEvent: an event type and a listener for it; events come only from ImaAdsLoader.fireAdEvent in tests.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    enum AdEventType { STARTED, COMPLETED, SKIPPED, ALL_ADS_COMPLETED }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
