// Stand-in for AppMetrica's AppMetrica: activate and enableActivityAutoTracking only keep what they were given in static lists that a test reads.
package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class AppMetrica {
    /** Every config passed to activate, in order. */
    public static final List<AppMetricaConfig> activated = new ArrayList<>();
    /** Every application passed to enableActivityAutoTracking, in order. */
    public static final List<Application> autoTracked = new ArrayList<>();

    private AppMetrica() {}

    /**
     * The real activate starts the AppMetrica SDK.
     */
    public static synchronized void activate(Context context, AppMetricaConfig config) { activated.add(config); }

    public static synchronized void enableActivityAutoTracking(Application application) { autoTracked.add(application); }

    public static synchronized void reset() {
        activated.clear();
        autoTracked.clear();
    }
}
