package tv.federal.online;

/**
 * The app's build constants, as the Android build makes them; this tree builds the release.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
