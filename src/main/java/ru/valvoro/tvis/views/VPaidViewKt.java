package ru.valvoro.tvis.views;

import androidx.annotation.NonNull;

public abstract class VPaidViewKt {
    @NonNull
    private static final String jsNsVpaidView = "androidVpaidView";

    @NonNull
    private static final String vpaidJsVar = "window.vpaidAd";

    @NonNull
    public static final String getJsNsVpaidView() {
        return jsNsVpaidView;
    }

    @NonNull
    public static final String getVpaidJsVar() {
        return vpaidJsVar;
    }
}
