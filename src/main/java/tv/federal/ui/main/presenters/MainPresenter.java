package tv.federal.ui.main.presenters;

import moxy.InjectViewState;

import tv.federal.data.responses.Channels;
import tv.federal.data.responses.Rating;
import tv.federal.data.responses.User;
import tv.federal.online.R;
import tv.federal.ui.base.presenters.BasePresenter;
import tv.federal.ui.main.views.MainView;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

/**
 * The main screen: opens on the channel grid (with the channel a push or the splash asked for),
 * switches to the programme guide, and asks for a rating when the settings and the launch count
 * say so.
 */
@InjectViewState
public class MainPresenter extends BasePresenter<MainView> {
    /**
     * The launch number from which the rating dialog is shown; unset, the settings' first_show.
     */
    private static final String KEY_RATING_SHOW_LAUNCH = "key_rating_show_launch";

    /**
     * Both come from the launch intent; channels must not be null, since onFirstViewAttach and
     * every click read it.
     */
    private final Channels channels;
    private final int channelIdToOpen;

    public MainPresenter(Channels channels, int channelIdToOpen) {
        this.channels = channels;
        this.channelIdToOpen = channelIdToOpen;
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();
        // Runs once per presenter, so recreating the activity neither reopens the grid nor asks
        // for a rating again.
        getViewState().onShowChannelsFragment(channels, channelIdToOpen);

        Rating rating = channels.getSettings().getRating();
        // Example: with nothing stored and first_show 3, the dialog shows once the launch number
        // reaches 3; a stored value replaces first_show.
        if (Utils.getAppLaunchNumber() >= PreferenceUtils.getPref().getInt(KEY_RATING_SHOW_LAUNCH, rating.getFirstShow())) {
            getViewState().onShowRatingDialog();
        }
    }

    public void provideChannelsClick() {
        // -1: going back to the grid opens no channel.
        getViewState().onShowChannelsFragment(channels, -1);
    }

    public void provideProgramClick() {
        getViewState().onShowProgramFragment(channels);
    }

    /**
     * A rating at or above min_rating goes to the app store, a lower one to the feedback dialog;
     * once rated, the dialog is not shown again.
     */
    public void provideRatingClick(int rating) {
        // Stored before branching, so both answers end the asking: the launch check above stays
        // false.
        PreferenceUtils.edit().putInt(KEY_RATING_SHOW_LAUNCH, Integer.MAX_VALUE).apply();
        if (rating >= channels.getSettings().getRating().getRatingForStore()) {
            getViewState().onOpenAppStore();
        } else {
            getViewState().onShowFeedbackDialog();
        }
    }

    public void provideLaterClick() {
        askAgainAfter(channels.getSettings().getRating().getShowAfterClose());
    }

    public void provideNoAskClick() {
        askAgainAfter(channels.getSettings().getRating().getShowAfterNoAsk());
    }

    /**
     * Example: on launch 7 with show_after_close 5, 12 is stored and the dialog returns from
     * launch 12.
     */
    private void askAgainAfter(int launches) {
        PreferenceUtils.edit().putInt(KEY_RATING_SHOW_LAUNCH, Utils.getAppLaunchNumber() + launches).apply();
    }

    public void provideSendFeedbackClick() {
        // The location reads "country, city"; user must not be null.
        User user = channels.getUser();
        getViewState().onSendFeedback(Utils.getString(R.string.activity_main_feedback_subject),
                user.getIp(), user.getCountry() + ", " + user.getCity());
    }
}
