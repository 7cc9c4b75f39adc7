package ru.valvoro.ctc_android_adsdk.view;

public abstract class VPaidEventControllerKt {
    /**
     * Name of the JavaScript namespace through which the ad page sends VPAID events to Android.
     */
    private static final String jsNsVpaidEvents = "androidVpaidEvents";

    public static final String getJsNsVpaidEvents() {
        return jsNsVpaidEvents;
    }
}
