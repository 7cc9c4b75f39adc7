/*
 * Runs SplashActivity against the test server and checks where it leads. With no newer version on
 * offer, it goes to MainActivity with the channel list and a push's channel id. When the server
 * offers an update, a dialog appears: accepting it downloads the APK and hands it to the
 * installer, a failed download shows a connection error, and skipping it is possible unless the
 * update is required. StartApp.runUntilStarted and waitForDialog poll the main looper until the
 * splash starts an activity or shows an AlertDialog.
 */
package tv.federal.ui.splash;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tv.federal.WithStandInServer;
import tv.federal.StartApp;
import tv.federal.data.responses.Channels;
import tv.federal.online.R;
import tv.federal.ui.main.activities.MainActivity;
import tv.federal.ui.splash.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends WithStandInServer {
    @Before
    public void noUpdate() {
        // Clears any update offer and failing path a test set, so each test starts from a plain
        // channel load unless it sets its own.
        server.setUpdate(null, false);
        server.clearFailures();
    }

    @Test
    public void loadsChannelsThenOpensMainScreen() throws Exception {
        // What the HTTP client logs (a release build logs no request or answer).
        List<String> logged = new ArrayList<>();
        // Collects every message logged under okhttp3.OkHttpClient. The check below requires that
        // none starts with "-->" or "<--", the request and response markers of OkHttp's logging
        // interceptor.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger log = Logger.getLogger("okhttp3.OkHttpClient");
        log.addHandler(handler);
        // The push intent carries channel id "4", which must come back as the int extra
        // key_channel_id = 4 on the intent to MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, SplashActivity.getPushIntent(RuntimeEnvironment.getApplication(), "4")).setup().get();

        Intent next = StartApp.runUntilStarted(splash, 20_000);
        // The handler is removed right after the run, so later tests' requests are not collected
        // into this list.
        log.removeHandler(handler);
        assertTrue(logged.stream().noneMatch(m -> m.startsWith("-->") || m.startsWith("<--")));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Channels channels = next.getParcelableExtra("key_channels");
        assertEquals(5, channels.getChannels().size());
        assertEquals(4, next.getIntExtra("key_channel_id", -1));
        // The request carried the encoded install and launch figures.
        assertTrue((Integer) server.lastProperties().get("launch_number") >= 1);
    }

    @Test
    public void offersUpdateDownloadsItAndHandsItToTheInstaller() throws Exception {
        // The true flag lets the offer be skipped; requiredUpdateCannotBeSkipped passes false and
        // finds the negative button hidden.
        server.setUpdate("1.2.0", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = StartApp.runUntilStarted(splash, 20_000);

        // The installer intent is ACTION_VIEW with the APK MIME type and a URI from the app's file
        // provider. The saved file must match the served file's length byte for byte.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("tv.federal.online.files_provider", install.getData().getAuthority());
        File apk = new File(splash.getExternalCacheDir(), "new_version.apk");
        assertEquals(new File("stubs/data/new_version.apk").length(), apk.length());
    }

    @Test
    public void failedDownloadShowsTheConnectionError() throws Exception {
        server.setUpdate("1.2.0", true);
        // Every /files/ request now answers 404, so the download started by the positive button
        // fails.
        server.failPath("/files/", 404);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DialogFragment error = null;
        // Polls up to 400 rounds of 50 ms for the ErrorDialog fragment. If it never appears, error
        // stays null and the assertion below throws a NullPointerException.
        for (int i = 0; i < 400 && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            error = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
            Thread.sleep(50);
        }
        assertEquals(splash.getString(R.string.error_server_connection), error.getArguments().getString("key_message"));
    }

    @Test
    public void sameVersionOrSkipGoesToMainScreen() throws Exception {
        // An offer of 1.1.27 leads straight to MainActivity with no dialog. A 2.0.0 offer shows
        // the dialog, and its negative button continues to MainActivity.
        server.setUpdate("1.1.27", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), StartApp.runUntilStarted(splash, 20_000).getComponent().getClassName());

        server.setUpdate("2.0.0", true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), StartApp.runUntilStarted(splash, 5_000).getComponent().getClassName());
    }

    @Test
    public void requiredUpdateCannotBeSkipped() throws Exception {
        server.setUpdate("1.2.0", false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = waitForDialog();
        // For a required update the negative (skip) button is hidden and the neutral button is
        // shown.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * Up to 400 rounds of idle plus a 50 ms sleep, about 20 s. Only the most recent dialog is
     * checked, and it counts only if it is an AlertDialog that is showing.
     */
    private static AlertDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }
}
