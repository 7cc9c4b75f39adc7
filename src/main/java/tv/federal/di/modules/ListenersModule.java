/*
 * Owns one HashSet of download listeners and returns that same set on every call.
 */
package tv.federal.di.modules;

import java.util.HashSet;

public final class ListenersModule {

    private final HashSet downloadListeners = new HashSet<>();

    public final HashSet provideFileDownloadListener() {
        return downloadListeners;
    }
}
