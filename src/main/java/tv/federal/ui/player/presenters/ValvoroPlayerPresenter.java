/*
 * Drives the player screen for one channel. Init and resume start a poll that fetches the
 * channel's program and pushes a ProgramModel to the view, and pause stops that poll and pauses
 * playback. The poll lives in the single updateProgramTask handle, and every start is preceded by
 * a release, so these paths leave at most one poll running. Init also sends the scale, channel
 * logo, next-source button visibility and favorite flag to the view.
 */
package tv.federal.ui.player.presenters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import moxy.InjectViewState;

import tv.federal.data.responses.Program;
import tv.federal.ui.base.presenters.BasePlayerPresenter;
import tv.federal.ui.player.models.ProgramModel;
import tv.federal.ui.player.views.ValvoroPlayerView;
import tv.federal.utils.PreferenceUtils;

/**
 * Moxy creates this presenter and replays view commands through ValvoroPlayerView's generated
 * state.
 */
@InjectViewState
public class ValvoroPlayerPresenter extends BasePlayerPresenter<ValvoroPlayerView> {

    private final String channelLogoUrl;
    private final boolean hasMoreSources;
    /**
     * Handle of the current program poll. It is set by runProgramUpdateTask and cleared by
     * releaseUpdateProgramTask.
     */
    private Disposable updateProgramTask;

    public ValvoroPlayerPresenter(int channelId, String channelName, String channelIcon, boolean hasMoreSources) {
        super(channelId, channelName);
        this.channelLogoUrl = channelIcon;
        this.hasMoreSources = hasMoreSources;
    }

    private void runProgramUpdateTask(int streamId) {
        // A non-positive id starts no poll and leaves updateProgramTask untouched. Because callers
        // release first, the handle is then null or disposed.
        if (streamId <= 0) {
            return;
        }

        // Tick 0 fires at once, then every 30 seconds. Each tick fetches the program on the io
        // scheduler, and results reach onProgramUpdated on the main thread. Each fetch error
        // becomes a resubscription 3 seconds later, which restarts the interval from tick 0.
        updateProgramTask = Observable.interval(0, 30, TimeUnit.SECONDS)
                .flatMap(tick -> mCoreServices.getApiService().getApi().getProgram(streamId))
                .retryWhen(throwableObservable -> throwableObservable.delay(3, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onProgramUpdated, this::onProgramLoadFailed);
    }

    /**
     * A null or already disposed handle is left as it is, so repeated calls do nothing.
     */
    private void releaseUpdateProgramTask() {
        if (updateProgramTask != null && !updateProgramTask.isDisposed()) {
            updateProgramTask.dispose();
            updateProgramTask = null;
        }
    }

    private void onProgramUpdated(Program program) {
        // Program.getNextProgramStart is passed as nextDuration, so ProgramModel derives both the
        // progress and the next-title text from it.
        ProgramModel programModel = new ProgramModel
                (program.getCurrent(), program.getNext(), program.getDuration(), program.getNextProgramStart());
        getViewState().setProgram(programModel);
    }

    private void onProgramLoadFailed(Throwable throwable) {
        // Errors that isNetworkException accepts are dropped; all others go to Crashlytics.
        if (!isNetworkException(throwable)) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    @Override
    public void provideScreenResumed() {
        super.provideScreenResumed();
        // Releasing before running keeps a resume after providePlayerInit from leaving two polls
        // alive.
        releaseUpdateProgramTask();
        runProgramUpdateTask(channelID);
        getViewState().resumePlayer(channelID);
    }

    @Override
    public void provideScreenPaused() {
        super.provideScreenPaused();
        getViewState().pausePlayer();
        // Stops the program fetches while paused; provideScreenResumed starts them again.
        releaseUpdateProgramTask();
    }

    /**
     * Prepares the view once the player exists: it restarts polling, then sends scale, logo,
     * next-source visibility and favorite state.
     */
    public void providePlayerInit() {
        releaseUpdateProgramTask();
        runProgramUpdateTask(channelID);
        getViewState().onSetScale(getScale(channelID));
        getViewState().onSetChannelLogo(channelLogoUrl);
        getViewState().setNextSourceBtnVisibility(hasMoreSources);

        // Favorites are a set of channel ids stored as strings. When no set is stored, the empty
        // default makes the favorite flag false.
        Set<String> favorites = PreferenceUtils.getPref().getStringSet("key_favorite_channel_ids", new HashSet<>());
        // The id is compared as its decimal string, so channel 42 matches the entry "42".
        getViewState().setFavorite(favorites.contains(String.valueOf(channelID)));
    }
}
