// Stand-in for Firebase Analytics' FirebaseAnalytics: logEvent only keeps each event in a static list that a test reads with events().
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    /** One logged event: its name and its parameters (may be null). */
    public record Event(String name, Bundle params) {}

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<Event> events = new ArrayList<>();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    public void logEvent(String name, Bundle params) {
        // Nothing is uploaded, unlike the real logEvent.
        synchronized (events) { events.add(new Event(name, params)); }
    }

    /** A copy of every event logged so far, in order. */
    public static List<Event> events() {
        synchronized (events) { return new ArrayList<>(events); }
    }

    public static void reset() {
        synchronized (events) { events.clear(); }
    }
}
