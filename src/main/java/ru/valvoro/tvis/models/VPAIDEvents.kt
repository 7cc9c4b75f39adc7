package ru.valvoro.tvis.models

/**
 * Object for VPAID events. String comparisons against these names are case-sensitive.
 */
object VPAIDEvents {
    /**
     * Values are event names compared case-sensitively. Use these constants, not literals, so the
     * two VPAIDEvents classes stay distinguishable.
     */
    const val AD_STARTED = "AdStarted"
    const val AD_LOADED = "AdLoaded"
    const val AD_SKIPPED = "AdSkipped"
    const val AD_STOPPED = "AdStopped"
    const val AD_IMPRESSION = "AdImpression"
    const val AD_VOLUME_CHANGE = "AdVolumeChange"
    const val AD_VIDEO_START = "AdVideoStart"
    const val AD_VIDEO_FIRST_QUARTILE = "AdVideoFirstQuartile"
    /**
     * The value is "AdVideoMidPoint" with a capital P. ru.valvoro.models.VPAIDEvents uses
     * "AdVideoMidpoint", so strings from the two classes do not compare equal.
     */
    const val AD_VIDEO_MID_POINT = "AdVideoMidPoint"
    const val AD_VIDEO_THIRD_QUARTILE = "AdVideoThirdQuartile"
    const val AD_VIDEO_COMPLETE = "AdVideoComplete"
    const val AD_USER_ACCEPT_INVITATION = "AdUserAcceptInvitation"
    const val AD_USER_MINIMIZE = "AdUserMinimize"
    const val AD_DURATION_CHANGE = "AdDurationChange"
    /**
     * The value is "AdExpandedChange", which differs from the field name. Comparisons must use the
     * value.
     */
    const val AD_EXPAND_CHANGE = "AdExpandedChange"
    /**
     * AdUserClose is separate from AdStopped, so a handler needs both names to catch both.
     */
    const val AD_USER_CLOSE = "AdUserClose"
    const val AD_PAUSED = "AdPaused"
    const val AD_PLAYING = "AdPlaying"
    const val AD_MUTE = "AdMute"
    const val AD_UNMUTE = "AdUnmute"
    /**
     * AdInteractiveShow and AdInteractiveHide exist only in this class, not in
     * ru.valvoro.models.VPAIDEvents. That class in turn has AdRemainingTimeChanged, which is
     * missing here.
     */
    const val AD_INTERACTIVE_SHOW = "AdInteractiveShow"
    const val AD_INTERACTIVE_HIDE = "AdInteractiveHide"
}
