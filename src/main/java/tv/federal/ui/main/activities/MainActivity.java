/*
 * MainActivity keeps one fragment at a time in fl_container and turns button presses and dialog
 * answers into MainPresenter calls. The presenter answers through the MainView callbacks, which
 * swap the fragment, show the rating or feedback dialog, or start an outside app. The channels and
 * the channel id travel as intent extras written by getStartIntent and read back by provide; the
 * subscriptions button reads the channels extra itself. The store and mail intents both go through
 * startActivityOrTell, so a missing handler ends in the error dialog instead of a crash.
 */
package tv.federal.ui.main.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import moxy.presenter.InjectPresenter;
import moxy.presenter.ProvidePresenter;

import tv.federal.data.responses.Channels;
import tv.federal.online.R;
import tv.federal.ui.channels.fragments.ChannelsFragment;
import tv.federal.ui.base.activities.BaseActivity;
import tv.federal.ui.main.dialogs.RatingDialog;
import tv.federal.ui.main.presenters.MainPresenter;
import tv.federal.ui.main.views.MainView;
import tv.federal.ui.program.fragments.ProgramFragment;
import tv.federal.ui.subscriptions.fragments.SubscriptionsFragment;

/**
 * The main screen: the channel grid, the programme guide and the subscriptions in one container,
 * switched by the three buttons under it; the rating and feedback dialogs.
 */
public class MainActivity extends BaseActivity implements MainView, RatingDialog.IClickListener {
    /**
     * getStartIntent writes these keys and provide reads them. If the names drift apart, the
     * presenter gets null channels and a channel id of -1.
     */
    private static final String KEY_CHANNELS = "key_channels";
    private static final String KEY_CHANNEL_ID = "key_channel_id";

    @InjectPresenter
    MainPresenter presenter;

    /**
     * Moxy calls this through the generated binder's providePresenter. It reads the launch intent,
     * so the presenter sees whatever extras started the activity.
     */
    @ProvidePresenter
    MainPresenter provide() {
        // The channel id is -1 unless a push or the splash names a channel to open.
        return new MainPresenter(getIntent().getParcelableExtra(KEY_CHANNELS), getIntent().getIntExtra(KEY_CHANNEL_ID, -1));
    }

    public static Intent getStartIntent(Context context, Channels channels, int channelId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_CHANNELS, channels);
        intent.putExtra(KEY_CHANNEL_ID, channelId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The channels and programme buttons go through the presenter. The subscriptions button
        // builds its fragment straight from the intent extra and leaves the presenter out.
        findViewById(R.id.btn_channels).setOnClickListener(v -> presenter.provideChannelsClick());
        findViewById(R.id.btn_program).setOnClickListener(v -> presenter.provideProgramClick());
        findViewById(R.id.btn_subscriptions).setOnClickListener(v -> showFragment(
                SubscriptionsFragment.newInstance(getIntent().getParcelableExtra(KEY_CHANNELS))));
    }

    private void showFragment(Fragment fragment) {
        // replace removes whichever fragment the container held. Each press therefore shows a
        // newly built fragment, not the earlier one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, fragment).commit();
    }

    @Override
    public void onShowChannelsFragment(Channels channels, int channelIdToOpen) {
        showFragment(ChannelsFragment.newInstance(channels, channelIdToOpen));
    }

    @Override
    public void onShowProgramFragment(Channels channels) {
        showFragment(ProgramFragment.newInstance(channels));
    }

    @Override
    public void onShowRatingDialog() {
        // The activity sets itself as the listener, so onRatingClick, onNoAskClick and
        // onLaterClick below receive the dialog's answers.
        RatingDialog dialog = RatingDialog.newInstance();
        dialog.setClickListener(this);
        dialog.show(getSupportFragmentManager(), RatingDialog.TAG);
    }

    @Override
    public void onOpenAppStore() {
        // The market scheme needs a store app to handle it. Without one, startActivity throws
        // ActivityNotFoundException, and startActivityOrTell turns that into an error message.
        startActivityOrTell(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv.federal.online")));
    }

    @Override
    public void onShowFeedbackDialog() {
        // Only the positive button goes back to the presenter; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.activity_main_feedback_title)
                .setMessage(R.string.activity_main_feedback_text)
                .setPositiveButton(R.string.activity_main_feedback_send, (dialog, which) -> presenter.provideSendFeedbackClick())
                .setNegativeButton(R.string.activity_main_feedback_cancel, null)
                .show();
    }

    @Override
    public void onSendFeedback(String subject, String userIP, String userLocation) {
        // ACTION_SENDTO with a bare mailto URI leaves only mail apps as handlers. The address
        // comes from resources, and the body's format string takes the IP first, then the
        // location.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.activity_main_feedback_email)})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.activity_main_feedback_body, userIP, userLocation));
        startActivityOrTell(intent);
    }

    private void startActivityOrTell(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Both outside intents end here on failure, so the user sees the no-app message in the
            // ErrorDialog.
            onShowError(R.string.activity_main_no_app);
        }
    }

    //region /* RatingDialog.IClickListener */
    @Override
    public void onRatingClick(int rating) {
        // The presenter stores the rating state and decides between the store and the feedback
        // dialog.
        presenter.provideRatingClick(rating);
    }

    @Override
    public void onNoAskClick() {
        presenter.provideNoAskClick();
    }

    @Override
    public void onLaterClick() {
        presenter.provideLaterClick();
    }
    //endregion
}
