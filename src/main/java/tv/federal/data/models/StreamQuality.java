package tv.federal.data.models;

/**
 * Stream quality
 */
public enum StreamQuality {
    /**
     * Ordinal order is not used here; names are lower case.
     */
    sq, hq
}
