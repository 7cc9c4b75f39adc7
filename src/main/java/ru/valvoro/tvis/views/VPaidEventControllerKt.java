package ru.valvoro.tvis.views;

import androidx.annotation.NonNull;

public abstract class VPaidEventControllerKt {
    @NonNull
    private static final String jsNsVpaidEvents = "androidVpaidEvents";

    @NonNull
    public static final String getJsNsVpaidEvents() {
        return jsNsVpaidEvents;
    }
}
