package ru.valvoro.ctc_android_adsdk.view;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public abstract class VPaidViewKt {
    private static final String jsNsVpaidView = "androidVpaidView";
    /**
     * The page script reaches the VPAID ad object through this JavaScript variable.
     */
    private static final String vpaidJsVar = "window.vpaidAd";
    /**
     * Matches version strings with two or three single-digit parts, such as 2.0 or 2.0.1; a part
     * with two digits, as in 10.0, does not match.
     */
    private static final List validVpaidVersions = CollectionsKt.listOf(new Regex[]{new Regex("\\d\\.\\d"), new Regex("\\d\\.\\d\\.\\d")});

    public static final String getJsNsVpaidView() {
        return jsNsVpaidView;
    }

    public static final String getVpaidJsVar() {
        return vpaidJsVar;
    }

    public static final List getValidVpaidVersions() {
        return validVpaidVersions;
    }
}
