package tv.federal.ui.player;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tv.federal.StartApp;
import tv.federal.data.responses.Channels;
import tv.federal.ui.splash.activities.SplashActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the player tests: the channel list as the splash loads it, a host, waiting. */
final class PlayerTests {
    /**
     * Not instantiable: the class only holds static steps.
     */
    private PlayerTests() {}

    /** Runs the splash against the stand-in and returns the channels it hands to the main screen. */
    static Channels channels() throws InterruptedException {
        // setup() takes the splash through create, start and resume, so its loading starts here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = StartApp.runUntilStarted(splash, 20_000);
        // Null if the started intent carries no "key_channels" extra.
        return next.getParcelableExtra("key_channels");
    }

    /** Ends the host as a closed screen does (finishing, so its presenters are destroyed). */
    static void close(ActivityController<? extends android.app.Activity> host) {
        // finish() comes before destroy, so the activity reports isFinishing() during teardown.
        host.get().finish();
        host.pause().stop().destroy();
    }

    /** Shows the fragment in a plain FragmentActivity. */
    static ActivityController<FragmentActivity> host(Fragment fragment) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow adds the fragment at once, so its view exists before the looper is idled.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return controller;
    }

    static void idle() {
        // Runs only tasks that are already due on the main looper. The simulated clock does not
        // move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the time is up. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, because the player's threads work in real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The player's threads read the simulated clock: move it along with the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
