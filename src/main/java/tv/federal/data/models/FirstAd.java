package tv.federal.data.models;

/**
 * Type of first ad for every user session
 */
public enum FirstAd {
    /**
     * getFirstAd() maps an int by its position here, so reordering these constants changes how
     * stored values are read.
     */
    AFTER_SPLASH, AFTER_CHANNEL
}
