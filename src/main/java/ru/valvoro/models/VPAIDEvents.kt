package ru.valvoro.models

/**
 * Object for VPAID events. String comparisons against these names are case-sensitive.
 */
object VPAIDEvents {
    /**
     * Values are VPAID event names compared exactly against incoming events. Changing any one
     * breaks that match.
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
     * The value is spelled "AdVideoMidpoint" with a lowercase p.
     * ru.valvoro.tvis.models.VPAIDEvents uses "AdVideoMidPoint", so strings from the two classes
     * do not compare equal.
     */
    const val AD_VIDEO_MID_POINT = "AdVideoMidpoint"
    const val AD_VIDEO_THIRD_QUARTILE = "AdVideoThirdQuartile"
    const val AD_VIDEO_COMPLETE = "AdVideoComplete"
    const val AD_USER_ACCEPT_INVITATION = "AdUserAcceptInvitation"
    const val AD_USER_MINIMIZE = "AdUserMinimize"
    const val AD_DURATION_CHANGE = "AdDurationChange"
    /**
     * The value is "AdExpandedChange", not the field name's spelling. Matching must use the value.
     */
    const val AD_EXPAND_CHANGE = "AdExpandedChange"
    /**
     * AdUserClose, AdStopped and AdSkipped are distinct strings, so a handler matching one does
     * not catch the others.
     */
    const val AD_USER_CLOSE = "AdUserClose"
    const val AD_PAUSED = "AdPaused"
    const val AD_PLAYING = "AdPlaying"
    /**
     * Only this class defines AdRemainingTimeChanged. ru.valvoro.tvis.models.VPAIDEvents has no
     * such entry.
     */
    const val AD_REMAINING_TIME_CHANGED = "AdRemainingTimeChanged"
    const val AD_MUTE = "AdMute"
    const val AD_UNMUTE = "AdUnmute"
}
