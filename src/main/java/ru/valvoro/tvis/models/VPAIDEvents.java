package ru.valvoro.tvis.models;

import androidx.annotation.NonNull;

/**
 * Object for VPAID events.
 */
public final class VPAIDEvents {

    /**
     * Single shared instance. The getters are instance methods reading static fields.
     */
    public static final VPAIDEvents INSTANCE = new VPAIDEvents();

    private VPAIDEvents() {
    }

    @NonNull
    private static String AD_STARTED = "AdStarted";

    @NonNull
    private static String AD_LOADED = "AdLoaded";

    @NonNull
    private static String AD_SKIPPED = "AdSkipped";

    @NonNull
    private static String AD_STOPPED = "AdStopped";

    @NonNull
    private static String AD_IMPRESSION = "AdImpression";

    @NonNull
    private static String AD_VOLUME_CHANGE = "AdVolumeChange";

    @NonNull
    private static String AD_VIDEO_START = "AdVideoStart";

    @NonNull
    private static String AD_VIDEO_FIRST_QUARTILE = "AdVideoFirstQuartile";

    /**
     * The value is "AdVideoMidPoint" with a capital P. ru.valvoro.models.VPAIDEvents uses
     * "AdVideoMidpoint", so strings from the two classes do not compare equal.
     */
    @NonNull
    private static String AD_VIDEO_MID_POINT = "AdVideoMidPoint";

    @NonNull
    private static String AD_VIDEO_THIRD_QUARTILE = "AdVideoThirdQuartile";

    @NonNull
    private static String AD_VIDEO_COMPLETE = "AdVideoComplete";

    @NonNull
    private static String AD_USER_ACCEPT_INVITATION = "AdUserAcceptInvitation";

    @NonNull
    private static String AD_USER_MINIMIZE = "AdUserMinimize";

    @NonNull
    private static String AD_DURATION_CHANGE = "AdDurationChange";

    /**
     * The value is "AdExpandedChange", which differs from the field name. Comparisons must use the
     * value.
     */
    @NonNull
    private static String AD_EXPAND_CHANGE = "AdExpandedChange";

    @NonNull
    private static String AD_USER_CLOSE = "AdUserClose";

    @NonNull
    private static String AD_PAUSED = "AdPaused";

    @NonNull
    private static String AD_PLAYING = "AdPlaying";

    @NonNull
    private static String AD_MUTE = "AdMute";

    @NonNull
    private static String AD_UNMUTE = "AdUnmute";

    /**
     * AdInteractiveShow and AdInteractiveHide exist only in this class, not in
     * ru.valvoro.models.VPAIDEvents. That class in turn has AdRemainingTimeChanged, which is
     * missing here.
     */
    @NonNull
    private static String AD_INTERACTIVE_SHOW = "AdInteractiveShow";

    @NonNull
    private static String AD_INTERACTIVE_HIDE = "AdInteractiveHide";

    /**
     * Each getter returns its event name unchanged. String comparisons against these names are
     * case-sensitive.
     */
    public final String getAD_STARTED() {
        return AD_STARTED;
    }

    public final String getAD_LOADED() {
        return AD_LOADED;
    }

    public final String getAD_SKIPPED() {
        return AD_SKIPPED;
    }

    public final String getAD_STOPPED() {
        return AD_STOPPED;
    }

    public final String getAD_IMPRESSION() {
        return AD_IMPRESSION;
    }

    public final String getAD_VOLUME_CHANGE() {
        return AD_VOLUME_CHANGE;
    }

    public final String getAD_VIDEO_START() {
        return AD_VIDEO_START;
    }

    public final String getAD_VIDEO_FIRST_QUARTILE() {
        return AD_VIDEO_FIRST_QUARTILE;
    }

    public final String getAD_VIDEO_MID_POINT() {
        return AD_VIDEO_MID_POINT;
    }

    public final String getAD_VIDEO_THIRD_QUARTILE() {
        return AD_VIDEO_THIRD_QUARTILE;
    }

    public final String getAD_VIDEO_COMPLETE() {
        return AD_VIDEO_COMPLETE;
    }

    public final String getAD_USER_ACCEPT_INVITATION() {
        return AD_USER_ACCEPT_INVITATION;
    }

    public final String getAD_USER_MINIMIZE() {
        return AD_USER_MINIMIZE;
    }

    public final String getAD_DURATION_CHANGE() {
        return AD_DURATION_CHANGE;
    }

    public final String getAD_EXPAND_CHANGE() {
        return AD_EXPAND_CHANGE;
    }

    public final String getAD_USER_CLOSE() {
        return AD_USER_CLOSE;
    }

    public final String getAD_PAUSED() {
        return AD_PAUSED;
    }

    public final String getAD_PLAYING() {
        return AD_PLAYING;
    }

    public final String getAD_MUTE() {
        return AD_MUTE;
    }

    public final String getAD_UNMUTE() {
        return AD_UNMUTE;
    }

    public final String getAD_INTERACTIVE_SHOW() {
        return AD_INTERACTIVE_SHOW;
    }

    public final String getAD_INTERACTIVE_HIDE() {
        return AD_INTERACTIVE_HIDE;
    }
}
