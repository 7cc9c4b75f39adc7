// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: recordException only keeps each throwable in a static list that a test reads with recorded().
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final List<Throwable> recorded = new ArrayList<>();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void recordException(Throwable throwable) {
        // Kept only in memory; the real one reports a non-fatal.
        synchronized (recorded) { recorded.add(throwable); }
    }

    /** A copy of every throwable recorded so far, in order. */
    public static List<Throwable> recorded() {
        synchronized (recorded) { return new ArrayList<>(recorded); }
    }

    public static void reset() {
        synchronized (recorded) { recorded.clear(); }
    }
}
