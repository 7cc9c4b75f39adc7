/*
 * Adds player behaviour to BasePresenter: a watch-time counter, two analytics events, a
 * per-channel zoom scale and a favorite toggle. Watch time grows by one each second while a view
 * is attached, accumulates over the presenter's life and is written once in onDestroy. The
 * constructor loads the zoom scales from preferences as JSON, and onDestroy saves them back, so
 * zoom changes reach preferences only then. Favorites are a preference string set of channel ids,
 * read on first attach and rewritten on each toggle.
 */
package tv.federal.ui.base.presenters;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import tv.federal.BaseApplication;
import tv.federal.ui.base.views.BasePlayerView;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

public abstract class BasePlayerPresenter<T extends BasePlayerView> extends BasePresenter<T> {
    /**
     * Seconds counted while a view was attached; updated on the Timer's thread.
     */
    private long watchTime = 0;
    private Timer watchTimer = null;
    private Timer sendEventTimer = null;

    /**
     * The scale is changed in steps of 0.05 within 0.7 to 1.3. The bounds are checked before each
     * step, and each step is rounded to hundredths, so float drift (1.0 plus six steps gives
     * 1.2999997) cannot carry the value a whole step past a bound.
     */
    private final float maxScale = 1.3f;
    private final float minScale = 0.7f;
    private final float scaleStep = 0.05f;

    protected final int channelID;
    protected final String channelName;
    protected final FirebaseAnalytics firebaseAnalytics;

    /**
     * Raw map from channel id to scale; a channel has no entry until a zoom click, and getScale
     * then falls back to 1.
     */
    private HashMap scaleSettings;

    public BasePlayerPresenter(int channelID, String channelName) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(BaseApplication.getAppComponent().getContext());
        this.channelID = channelID;
        this.channelName = channelName;

        String scaleSettingsString = PreferenceUtils.getPref().getString("key_preferences_scale", "");
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<Integer, Float>>() {
        }.getType();
        // Gson returns null for the empty default string, so a first launch ends up with an empty
        // map.
        scaleSettings = gson.fromJson(scaleSettingsString, type);
        if (scaleSettings == null) {
            scaleSettings = new HashMap();
        }
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();

        Set<String> favoriteIDs = PreferenceUtils.getPref().getStringSet("key_favorite_channel_ids", new HashSet<>());
        getViewState().setFavorite(favoriteIDs.contains(String.valueOf(channelID)));
    }

    @Override
    public void attachView(T view) {
        super.attachView(view);

        watchTimer = new Timer();
        // The first tick comes one second after attach, so a view attached for under a second adds
        // nothing.
        watchTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                watchTime += 1;
            }
        }, 1000, 1000);
    }

    @Override
    public void detachView(T view) {
        super.detachView(view);
        if (watchTimer != null) {
            watchTimer.cancel();
            watchTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Written once, covering every attached period since the presenter was created.
        Utils.writeWatchTime(watchTime);
        super.onDestroy();
        Gson gson = new Gson();
        String scaleSettingsString = gson.toJson(scaleSettings);
        PreferenceUtils.edit().putString("key_preferences_scale", scaleSettingsString).apply();
    }

    public void provideScreenResumed() {
        // firebase event
        Bundle bundle = new Bundle();
        bundle.putString("channel", channelName);
        firebaseAnalytics.logEvent("channel_started_watching", bundle);

        sendEventTimer = new Timer();
        // One-shot task. If provideScreenPaused cancels the timer within 60 seconds of resuming,
        // the longer-watch event is never logged.
        sendEventTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // --- firebase event
                Bundle bundle = new Bundle();
                bundle.putString("channel", channelName);
                firebaseAnalytics.logEvent("channel_watched_more_than_60_seconds", bundle);
            }
        }, 60 * 1000);
    }

    public void provideScreenPaused() {
        if (sendEventTimer != null) {
            sendEventTimer.cancel();
            sendEventTimer = null;
        }
    }

    public void provideZoomUpClick() {
        float scale = getScale(channelID);
        // Example: from 1.25 a click gives round(130)/100 = 1.3, and the next click stops here
        // because 1.3 >= maxScale.
        if (scale >= maxScale)
            return;

        scale = Math.round((scale + scaleStep) * 100) / 100f;
        scaleSettings.put(channelID, scale);
        getViewState().onSetScale(scale);
        firebaseAnalytics.logEvent("zoom_in", null);
    }

    public void provideZoomDownClick() {
        float scale = getScale(channelID);
        // Example: from 0.75 a click gives 0.7, after which scale <= minScale blocks further
        // steps.
        if (scale <= minScale)
            return;

        scale = Math.round((scale - scaleStep) * 100) / 100f;
        scaleSettings.put(channelID, scale);
        getViewState().onSetScale(scale);
        firebaseAnalytics.logEvent("zoom_out", null);
    }

    public void provideFavoriteClick() {
        // Copy, since the set returned by the preferences must not be modified in place
        Set<String> favoriteIDs = new HashSet<>(PreferenceUtils.getPref().getStringSet("key_favorite_channel_ids", new HashSet<>()));
        // Same text form as String.valueOf in onFirstViewAttach, so both look up the same set
        // entry.
        String channelID = this.channelID + "";
        if (favoriteIDs.contains(channelID)) {
            favoriteIDs.remove(channelID);
        } else {
            favoriteIDs.add(channelID);
        }

        PreferenceUtils.edit().putStringSet("key_favorite_channel_ids", favoriteIDs).apply();
        getViewState().setFavorite(favoriteIDs.contains(channelID));
    }

    protected Float getScale(int id) {
        if (scaleSettings.get(id) != null) {
            // Stored values are boxed Float, from Gson for the declared type or from put, so the
            // cast unboxes a Float.
            return (float) scaleSettings.get(id);
        } else
            return 1f;
    }
}
