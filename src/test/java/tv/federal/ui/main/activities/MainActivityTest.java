/*
 * Tests for the main screen start from the real splash: mainIntent builds SplashActivity and
 * returns the intent it starts, which openMain caches and replays into MainActivity after storing
 * the launch count. Tests click real views and read the outcome from the shadow's started-activity
 * queue, the fragment manager or the latest dialog. They cover the push path, the channel grid and
 * tabs, the rating dialog's launch-count rules with its store and feedback outcomes, and the
 * subscriptions list with its billing states. ChannelsPresenterTest reuses mainIntent to get the
 * channel list.
 */
package tv.federal.ui.main.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tv.federal.WithStandInServer;
import tv.federal.StartApp;
import tv.federal.data.responses.Channels;
import tv.federal.domain.entities.IChannel;
import tv.federal.ui.channels.fragments.ChannelsFragment;
import tv.federal.ui.player.activities.PlayerContainerActivity;
import tv.federal.ui.program.fragments.ProgramFragment;
import tv.federal.notifications.NotificationsService;
import tv.federal.online.R;
import tv.federal.ui.main.dialogs.RatingDialog;
import tv.federal.ui.main.presenters.MainPresenter;
import tv.federal.ui.main.views.MainView;
import tv.federal.ui.splash.activities.SplashActivity;
import tv.federal.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStandInServer {
    /** The main screen's intent as the splash makes it from the stand-in's channels. */
    public static Intent mainIntent(Intent splashIntent) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // Null if the splash starts nothing within 20 s.
        return StartApp.runUntilStarted(splash, 20_000);
    }

    /**
     * Built by the first openMain call and reused, so later calls skip the splash.
     */
    private static Intent intent;

    static MainActivity openMain(int launchNumber) throws Exception {
        if (intent == null) {
            intent = mainIntent(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        }
        // The splash counted its own launch; the rating rule reads the number set here.
        PreferenceUtils.edit().putInt("key_launch_app_number", launchNumber).commit();
        // Each call builds a new MainActivity from the same intent, so the rating rule sees the
        // launch number just stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work the activity posted during setup, such as showing the rating dialog, before
        // the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static RatingDialog ratingDialog(MainActivity main) {
        // Null when no dialog with that tag was added, which the tests use as "not shown".
        return (RatingDialog) main.getSupportFragmentManager().findFragmentByTag(RatingDialog.TAG);
    }

    static void rate(RatingDialog dialog, int stars) {
        // The bar's children are taken as one view per star, so stars 1 to 5 click children 0 to
        // 4.
        ViewGroup bar = dialog.getDialog().findViewById(R.id.ratingBar);
        bar.getChildAt(stars - 1).performClick();
        // Moves the Android clock 100 ms so delayed handling of the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void pushOpensTheSplashWhoseChannelIdReachesTheGrid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationsService service = Robolectric.setupService(NotificationsService.class);
        // The data map's id is the channel the notification opens.
        service.onMessageReceived(new RemoteMessage("Новости", "Смотрите сейчас", Collections.singletonMap("id", "2")));
        // A later push keeps its own intent: the first one still opens its channel.
        service.onMessageReceived(new RemoteMessage("Кино", "Смотрите вечером", Collections.singletonMap("id", "3")));

        // Index 0 is the first push's notification, whose intent the later one must not have
        // replaced.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The intent the notification's pending intent would fire when tapped.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());

        // The grid opens the pushed channel at once in the player.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent(tapped)).setup().get();
        // The main screen must start the player within 5 s without a tap.
        Intent player = StartApp.runUntilStarted(main, 5_000);
        assertEquals(PlayerContainerActivity.class.getName(), player.getComponent().getClassName());
        List<IChannel> channels = player.getParcelableArrayListExtra("key_channels");
        // The position extra indexes into the channel list and must point at channel 2.
        assertEquals(2, channels.get(player.getIntExtra("key_selected_channel_position", -1)).getId());
    }

    @Test
    public void gridTapStartsThePlayerOnThatChannelAndTheTabsSwitchScreens() throws Exception {
        MainActivity main = openMain(1);
        RecyclerView grid = main.findViewById(R.id.rv_channels);
        // Measured and laid out so the grid creates its row views before one is clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // The first row is channel 1, which the started player must open.
        grid.getChildAt(0).performClick();
        Intent player = StartApp.runUntilStarted(main, 5_000);
        List<IChannel> channels = player.getParcelableArrayListExtra("key_channels");
        assertEquals(1, channels.get(player.getIntExtra("key_selected_channel_position", -1)).getId());

        // The tabs swap the fragment in fl_container: program, then back to channels.
        main.findViewById(R.id.btn_program).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof ProgramFragment);
        main.findViewById(R.id.btn_channels).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof ChannelsFragment);
    }

    @Test
    public void ratingDialogFollowsTheLaunchCountAndLaterPutsItOff() throws Exception {
        // first_show is 3 in the stand-in's settings, first_show_after_close 5, show_after_dontshow 10.
        assertNull(ratingDialog(openMain(2)));
        // Launch 3 reaches first_show, so the dialog is shown.
        RatingDialog dialog = ratingDialog(openMain(3));
        assertNotNull(dialog);

        dialog.getDialog().findViewById(R.id.later).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 8 is launch 3 plus first_show_after_close 5.
        assertEquals(8, PreferenceUtils.getPref().getInt("key_rating_show_launch", 0));
        // Launch 7 is before 8, so no dialog.
        assertNull(ratingDialog(openMain(7)));

        // At launch 8 the dialog is back; "don't ask" pushes it to 8 + 10 = 18.
        dialog = ratingDialog(openMain(8));
        dialog.getDialog().findViewById(R.id.no_ask).performClick();
        assertEquals(18, PreferenceUtils.getPref().getInt("key_rating_show_launch", 0));
        // Launch 17 is before 18, so no dialog.
        assertNull(ratingDialog(openMain(17)));
    }

    @Test
    public void highRatingOpensTheStoreAndIsNotAskedAgain() throws Exception {
        MainActivity main = openMain(3);
        // Four stars counts as a high rating here.
        rate(ratingDialog(main), 4);

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the app's own package.
        assertEquals("market://details?id=tv.federal.online", store.getDataString());
        // Even launch 1000 shows no dialog after a high rating.
        assertNull(ratingDialog(openMain(1000)));
    }

    @Test
    public void lowRatingLeadsToFeedbackMailWithTheUsersIpAndLocation() throws Exception {
        MainActivity main = openMain(3);
        // Three stars counts as a low rating and leads to the feedback dialog.
        rate(ratingDialog(main), 3);

        // The feedback dialog is the androidx AlertDialog; its positive button sends the mail.
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Отзыв о приложении", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text must hold the IP and location the server reports for the user.
        assertTrue(text, text.contains("IP: 127.0.0.1") && text.contains("Россия, Москва"));
    }

    /** The subscriptions list laid out as on a phone screen. */
    static RecyclerView subscriptions(MainActivity main) {
        // Opens the subscriptions tab and idles so its fragment and list are created.
        main.findViewById(R.id.btn_subscriptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rv_subscriptions);
        // Measured and laid out at phone size so the list creates its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void subscriptionsTabListsTheServersSubscriptionsAndBuysThroughTheStore() throws Exception {
        // Clears the billing client's bought products so the first purchase attempt fails.
        BillingClient.reset();
        MainActivity main = openMain(1);
        RecyclerView list = subscriptions(main);
        // Two subscriptions from the server, each a row.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Кинопакет", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("149 ₽", ((TextView) first.findViewById(R.id.tv_price)).getText().toString());
        // The first subscription's channel table has one row with one cell; the second one's table
        // is empty.
        assertEquals(1, ((ViewGroup) ((TableLayout) first.findViewById(R.id.table_channels)).getChildAt(0)).getChildCount());
        assertEquals(0, ((TableLayout) list.getChildAt(1).findViewById(R.id.table_channels)).getChildCount());

        // Unpaid: the store's answer is an error, and the button stays.
        first.findViewById(R.id.btn_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The error is a dialog fragment with tag ErrorDialog whose message comes from its
        // arguments under key_message.
        DialogFragment error = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        assertEquals(main.getString(R.string.fragment_subscriptions_purchase_unavailable),
                error.getArguments().getString("key_message"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_subscribe).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.tv_subscription_success).getVisibility());
        // Dismissed so the later check for no ErrorDialog holds.
        error.dismiss();

        // Bought: the row shows the success text, also when the list is built again.
        BillingClient.testMarkBought("tv.federal.sub.cinema");
        // The same button is clicked again, now for a product marked bought.
        first.findViewById(R.id.btn_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new layout pass binds the changed first row.
        list.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_subscription_success).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_subscribe).getVisibility());
        // The second subscription is unaffected and still offers its button.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btn_subscribe).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ErrorDialog"));

        // Switching to channels and back rebuilds the list; the purchase must still show.
        main.findViewById(R.id.btn_channels).performClick();
        list = subscriptions(main);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_subscription_success).getVisibility());
        // Clears the bought product so later tests start unpaid.
        BillingClient.reset();
    }

    /** A main view that records nothing unless a test overrides a command. */
    static class RecordingMainView implements MainView {
        public void onShowChannelsFragment(Channels channels, int channelId) { }
        public void onShowProgramFragment(Channels channels) { }
        public void onShowRatingDialog() { }
        public void onOpenAppStore() { }
        public void onShowFeedbackDialog() { }
        public void onSendFeedback(String subject, String userIP, String userLocation) { }
        public void onShowError(int resId) { }
        public void onShowError(String msg) { }
    }
}
