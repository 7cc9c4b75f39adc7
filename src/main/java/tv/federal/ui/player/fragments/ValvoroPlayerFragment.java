/*
 * Plays one live channel inside a child player fragment and connects that player's custom controls
 * to ValvoroPlayerPresenter. The presenter drives playback through resumePlayer, which builds and
 * swaps in a new child, and pausePlayer, which stops the player and drops the references. Once the
 * child reports readiness through onInitValvoroTVPlayer, this fragment looks up the control views,
 * registers itself as their click listener and calls presenter.providePlayerInit. The mute flag
 * survives recreation through the saved-state bundle and is applied again after every player init.
 * Each buffering start is logged to Firebase Analytics with the channel name.
 */
package tv.federal.ui.player.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.HashMap;

import moxy.presenter.InjectPresenter;
import moxy.presenter.ProvidePresenter;

import ru.welsavia.channelone.tv1player.player.BufferingPlayerListener;
import ru.welsavia.channelone.tv1player.player.PlayerLiveFragmentBuilder;
import ru.welsavia.channelone.tv1player.player.VideoPanel;
import ru.welsavia.channelone.tv1player.player.VideoPlayer;
import ru.welsavia.channelone.tv1player.player.ValvoroTVPlayerFragment;
import ru.welsavia.channelone.tv1player.player.ValvoroTVPlayerListener;
import ru.welsavia.channelone.tv1player.player.ValvoroTvPlayerApi;
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo;
import ru.welsavia.channelone.tv1player.widget.LiveStreamControlsView;
import ru.welsavia.channelone.tv1player.widget.ValvoroPlayerToolbarListener;

import tv.federal.BaseApplication;
import tv.federal.online.R;
import tv.federal.ui.base.fragments.BaseFragment;
import tv.federal.ui.player.models.ProgramModel;
import tv.federal.ui.player.models.ValvoroPlayerChannel;
import tv.federal.ui.player.presenters.ValvoroPlayerPresenter;
import tv.federal.ui.player.views.PlayerContainerView;
import tv.federal.ui.player.views.ValvoroPlayerView;

/**
 * Hosts a child player fragment built per source and wires the player's controls to the presenter.
 * The child fragment is recreated on every resumePlayer call, so any view references taken from it
 * become stale until onInitValvoroTVPlayer runs again.
 */
public class ValvoroPlayerFragment extends BaseFragment
        implements ValvoroTVPlayerListener, ValvoroPlayerView,  View.OnClickListener, ValvoroPlayerToolbarListener, BufferingPlayerListener {
    /**
     * Moxy fills this through the generated binder, which calls providePresenter; the field is
     * package-private so that binder can assign it.
     */
    @InjectPresenter
    ValvoroPlayerPresenter presenter;
    /**
     * Null from pausePlayer until the next resumePlayer, and replaced each time
     * createFragmentWithPlayer runs.
     */
    private ValvoroTVPlayerFragment fragment;
    /**
     * Handed in by onInitValvoroTVPlayer and cleared by pausePlayer; every use checks for null.
     */
    private ValvoroTvPlayerApi playerApi;
    /**
     * Found in the child's view during init; fixClosingPanelWhenClick reads a private listener
     * from it.
     */
    private LiveStreamControlsView liveStreamControlsView;
    private TextView tvCurrent;
    private TextView tvNext;
    private ImageView btnFavorite;
    private ImageView btnVolume;
    private ProgressBar pbCurrent;

    /**
     * Set only when the host activity implements PlayerContainerView; without it, btn_next_source
     * clicks do nothing.
     */
    private PlayerContainerView playerContainerView = null;

    /**
     * Resolved from the application context when the object is constructed, so logging does not
     * depend on the fragment being attached.
     */
    private final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BaseApplication.getAppComponent().getContext());

    /**
     * Reads the arguments written by newInstance: a missing id becomes -1 and a missing flag
     * becomes false. getArguments must not be null, so the fragment has to be created through
     * newInstance.
     */
    @ProvidePresenter
    ValvoroPlayerPresenter providePresenter(){
        return new ValvoroPlayerPresenter(
                getArguments().getInt(KEY_CHANNEL_ID, -1),
                getArguments().getString(KEY_CHANNEL_NAME),
                getArguments().getString(KEY_CHANNEL_LOGO),
                getArguments().getBoolean(KEY_HAS_MORE_SOURCES, false)
        );
    }

    /**
     * Argument keys shared by newInstance, providePresenter, createFragmentWithPlayer and
     * bufferingStart.
     */
    private static final String KEY_CHANNEL_ID = "key_channel_id";
    private static final String KEY_CHANNEL_NAME = "key_channel_name";
    private static final String KEY_CHANNEL_LOGO = "key_channel_logo";
    private static final String KEY_CONFIG_URL = "key_config_url";
    private static final String KEY_HAS_MORE_SOURCES = "key_has_more_sources";
    /**
     * Saved-state key rather than an argument key; it carries isMuted across recreation.
     */
    private static final String KEY_IS_MUTED = "key_is_muted";

    /**
     * Starts unmuted; it changes only on btn_volume clicks and when onCreate restores saved state.
     */
    private boolean isMuted = false;

    // Vlight configuration per channel id
    private final HashMap tokens = new HashMap();
    {
        // The keys are autoboxed to Integer, and the lookup in createFragmentWithPlayer autoboxes
        // the int channel id the same way, so the key types match.
        tokens.put(20, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcL2RvbVwvYmVhdF9kb21fYW5kcm9pZF9zZGsuanNvbj9vc19uYW1lX2FuZF92ZXJzaW9uPXt7T1NfTkFNRV9BTkRfVkVSU0lPTn19JmJyb3dzZXJfbmFtZV9hbmRfdmVyc2lvbj17e0JST1dTRVJfTkFNRV9BTkRfVkVSU0lPTn19JnN0cmVhbWluZ19");
        tokens.put(30, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcL3p2ZXpkYVwvYmVhdF96dmV6ZGFfYW5kcm9pZF9zZGsuanNvbj9vc19uYW1lX2FuZF92ZXJzaW9uPXt7T1NfTkFNRV9BTkRfVkVSU0lPTn19JmJyb3dzZXJfbmFtZV9hbmRfdmVyc2lvbj17e0JST1dTRVJfTkFNRV9BTkRfVkVSU0lPTn19JnN0cmV");
        tokens.put(23, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcL21pclwvYmVhdF9taXJfYW5kcm9pZF9zZGsuanNvbj9vc19uYW1lX2FuZF92ZXJzaW9uPXt7T1NfTkFNRV9BTkRfVkVSU0lPTn19JmJyb3dzZXJfbmFtZV9hbmRfdmVyc2lvbj17e0JST1dTRVJfTkFNRV9BTkRfVkVSU0lPTn19JnN0cmVhbWluZ19");
        tokens.put(13, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcL211elwvYmVhdF9tdXpfYW5kcm9pZF9zZGsuanNvbj9vc19uYW1lX2FuZF92ZXJzaW9uPXt7T1NfTkFNRV9BTkRfVkVSU0lPTn19JmJyb3dzZXJfbmFtZV9hbmRfdmVyc2lvbj17e0JST1dTRVJfTkFNRV9BTkRfVkVSU0lPTn19JnN0cmVhbWluZ19");
        tokens.put(6, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcL250dlwvYmVhdF9udHZfYW5kcm9pZF9zZGsuanNvbj9vc19uYW1lX2FuZF92ZXJzaW9uPXt7T1NfTkFNRV9BTkRfVkVSU0lPTn19JmJyb3dzZXJfbmFtZV9hbmRfdmVyc2lvbj17e0JST1dTRVJfTkFNRV9BTkRfVkVSU0lPTn19JnN0cmVhbWluZ19");
        tokens.put(7, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcLzV0dlwvYmVhdF81dHZfYW5kcm9pZF9zZGsuanNvbj9vc19uYW1lX2FuZF92ZXJzaW9uPXt7T1NfTkFNRV9BTkRfVkVSU0lPTn19JmJyb3dzZXJfbmFtZV9hbmRfdmVyc2lvbj17e0JST1dTRVJfTkFNRV9BTkRfVkVSU0lPTn19JnN0cmVhbWluZ19");
        tokens.put(5, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcL3JlbnR2XC9iZWF0X3JlbnR2X2FuZHJvaWRfc2RrLmpzb24/b3NfbmFtZV9hbmRfdmVyc2lvbj17e09TX05BTUVfQU5EX1ZFUlNJT059fSZicm93c2VyX25hbWVfYW5kX3ZlcnNpb249e3tCUk9XU0VSX05BTUVfQU5EX1ZFUlNJT059fSZzdHJlYW1");
        tokens.put(3, "eyJyZXN1bHQiOnsidmxiZWF0IjoiaHR0cHM6XC9cL2JlYXQudml0cmluYWJlYXQucnVcL2N0Y1wvYmVhdF9jdGNfYW5kcm9pZF9zZGsuanNvbj9vc19uYW1lX2FuZF92ZXJzaW9uPXt7T1NfTkFNRV9BTkRfVkVSU0lPTn19JmJyb3dzZXJfbmFtZV9hbmRfdmVyc2lvbj17e0JST1dTRVJfTkFNRV9BTkRfVkVSU0lPTn19JnN0cmVhbWluZ19");
    }

    /**
     * Stores every channel field in the arguments. The config URL does not go to the presenter;
     * createFragmentWithPlayer reads it when it builds each player.
     */
    public static ValvoroPlayerFragment newInstance(ValvoroPlayerChannel channel){
        ValvoroPlayerFragment fragment = new ValvoroPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CHANNEL_ID, channel.getId());
        bundle.putString(KEY_CHANNEL_NAME, channel.getChannelName());
        bundle.putString(KEY_CHANNEL_LOGO, channel.getChannelLogo());
        bundle.putString(KEY_CONFIG_URL, channel.getConfigUrl());
        bundle.putBoolean(KEY_HAS_MORE_SOURCES, channel.getHasMoreSource());

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Because this fragment is passed as the lifecycle owner, the callback is active only
        // while the fragment is started and is removed when the fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Pauses playback before the activity handles back, so leaving the screen does not
                // keep audio running.
                if(playerApi != null){
                    playerApi.pause();
                }
                // Disabling the callback first stops the re-dispatched back press from reaching
                // this same callback again, which would recurse; the activity's default handling
                // runs instead.
                this.setEnabled(false);
                requireActivity().onBackPressed();
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);

        if(context instanceof PlayerContainerView){
            playerContainerView = (PlayerContainerView) context;
        }
    }



    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the mute flag. At this point playerApi and btnVolume are still null, so
        // setVolume changes nothing; onInitValvoroTVPlayer applies the flag again once the player
        // exists.
        if(savedInstanceState!=null){
            isMuted = savedInstanceState.getBoolean(KEY_IS_MUTED);
            setVolume(isMuted);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain fl_container, where createFragmentWithPlayer places the child
        // player.
        return inflater.inflate(R.layout.fragment_valvoro, container, false );

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the screen state is forwarded; the player is started or stopped when the presenter
        // calls resumePlayer or pausePlayer.
        presenter.provideScreenResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.provideScreenPaused();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_MUTED, isMuted);
    }

    /**
     * Builds a fresh child player for the given channel, with the config URL from the arguments and
     * the per-channel token. Replacing the child in fl_container discards any previous player
     * fragment.
     */
    private void createFragmentWithPlayer(int channelId){
        PlayerLiveFragmentBuilder builder = new PlayerLiveFragmentBuilder();
        String configUrl = getArguments().getString(KEY_CONFIG_URL);
        builder.buildWithRemoteConfig(configUrl);
        // This control layout provides every id looked up in onInitValvoroTVPlayer, show, hide,
        // onSetChannelLogo and setNextSourceBtnVisibility.
        builder.addCustomControlsResource(R.layout.valvoro_player_controller);
        // Passes null to setVlight when channelId has no entry in tokens.
        builder.setVlight((String) tokens.get(channelId));
        fragment = builder.getResult();
        // The listeners are set before the commit so that the init and buffering callbacks of the
        // new child reach this fragment.
        fragment.setValvoroTVPlayerListener(this);
        fragment.setBufferingPlayerListener(this);

        // The commit runs asynchronously, so the child's view exists only later;
        // onInitValvoroTVPlayer returns early while fragment or its view is still null.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_container, fragment)
                .commit();
    }

    @Override
    public void onInitValvoroTVPlayer( ValvoroTvPlayerApi playerApi) {
        // Stored before the early returns, so setVolume and pausePlayer can reach the player even
        // when the view lookups are skipped.
        this.playerApi = playerApi;
        if (fragment == null) {
            return;
        }


        if (fragment.getView() == null) {
            return;
        }

        fragment.setPlayerViewFillType(1);


        liveStreamControlsView = fragment.getView().findViewById(R.id.live_stream_controls);
        liveStreamControlsView.setToolbarListener(this);

        fragment.getView().findViewById(R.id.btn_zoom_up).setOnClickListener(this);
        fragment.getView().findViewById(R.id.btn_zoom_down).setOnClickListener(this);

        tvCurrent = fragment.getView().findViewById(R.id.tv_current_program);
        tvNext = fragment.getView().findViewById(R.id.tv_next_program);
        pbCurrent = fragment.getView().findViewById(R.id.program_progress);
        btnFavorite = fragment.getView().findViewById(R.id.btn_favorite);
        btnFavorite.setOnClickListener(this);
        btnVolume = fragment.getView().findViewById(R.id.btn_volume);
        btnVolume.setOnClickListener(this);

        fragment.setPlayerViewFillType(1);

        // Runs after the control views are cached, so any setProgram or setFavorite call the
        // presenter makes will find them non-null.
        presenter.providePlayerInit();

        // Each child comes with a fresh player, so the current mute state has to be applied again.
        setVolume(isMuted);
        fragment.getView().findViewById(R.id.btn_next_source).setOnClickListener(this);


        if (playerApi != null) {
            // Also repeated on every init, because each resumePlayer creates a new player.
            playerApi.disableSubtitles();
        }

        show();

    }

    @Override
    public void show(){
        if (fragment == null) {
            return;
        }
        View playerView = fragment.getView();
        if (playerView != null) {
            playerView.findViewById(R.id.rl_top_controls).setVisibility(View.VISIBLE);
            playerView.findViewById(R.id.rl_bottom_controls).setVisibility(View.VISIBLE);
            playerView.findViewById(R.id.v_player_background).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide(){
        if (fragment == null) {
            return;
        }
        View playerView = fragment.getView();
        if (playerView != null) {
            playerView.findViewById(R.id.rl_top_controls).setVisibility(View.INVISIBLE);
            playerView.findViewById(R.id.rl_bottom_controls).setVisibility(View.INVISIBLE);
            playerView.findViewById(R.id.v_player_background).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSetScale(Float scale) {
        try {
            // Any exception, such as a null fragment or view, is caught and the scale stays as it
            // was. A scale of 1.2 stretches both axes by 1.2.
            AspectRatioFrameLayout contentView = fragment.getView().findViewById(R.id.exo_content_frame);
            contentView.setScaleX(scale);
            contentView.setScaleY(scale);
        } catch (Exception e) {

        }
    }

    /**
     * An activated button means sound is on. For example, isMuted true leaves the button not
     * activated and turns the volume off. Both null checks let this run before init.
     */
    public void setVolume(boolean isMuted){
        if (btnVolume!=null)
            btnVolume.setActivated(!isMuted);
        if (playerApi !=null)
            playerApi.setVolumeEnabled(!isMuted);
    }

    @Override
    public void setProgram(ProgramModel programModel){
        if (tvCurrent!=null){
            tvCurrent.setText(programModel.getCurrent());
        }
        if (tvNext!=null){
            tvNext.setText(programModel.getNext());
        }
        if (pbCurrent!=null){
            pbCurrent.setVisibility(View.VISIBLE);
            pbCurrent.setProgress(programModel.getCurrentProgress());
        }
    }

    @Override
    public void onSetChannelLogo(String logo){
        if (fragment!=null){
            if (fragment.getView()!=null){
                // Glide.with(this) ties the load to this fragment's lifecycle, so the load is
                // cancelled when the fragment is destroyed.
                Glide.with(this).load(logo).into((ImageView) fragment.getView().findViewById(R.id.iv_logo));
            }
        }
    }

    @Override
    public void setNextSourceBtnVisibility(boolean hasNextSource) {
        if (fragment!=null){
            if (fragment.getView()!=null){
                // GONE also removes the button's space from the layout.
                fragment.getView().findViewById(R.id.btn_next_source)
                        .setVisibility(hasNextSource?View.VISIBLE:View.GONE);
            }
        }
    }

    @Override
    public void pausePlayer() {
        // Does nothing if no player has been initialised. Clearing fragment turns show, hide, the
        // logo update and the source-button update into no-ops until resumePlayer runs; the
        // stopped child stays in fl_container until the next replace.
        if (playerApi !=null){
            playerApi.stop();
            playerApi = null;
            fragment = null;
        }
    }

    @Override
    public void resumePlayer(int channelId) {
        // Builds a new child on every call, even for the same channel.
        createFragmentWithPlayer(channelId);
    }

    @Override
    public void setFavorite(boolean favorite) {
        if(btnFavorite!=null){
            btnFavorite.setActivated(favorite);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_zoom_up:{
                // Reports a panel interaction first, so the controls stay open while the zoom
                // change is handled.
                fixClosingPanelWhenClick();
                presenter.provideZoomUpClick();
                break;
            }
            case R.id.btn_zoom_down:{
                fixClosingPanelWhenClick();
                presenter.provideZoomDownClick();
                break;
            }
            case R.id.btn_volume:{
                fixClosingPanelWhenClick();
                // The flag flips and is applied straight away; for example, false becomes true,
                // which mutes the player and deactivates the button.
                isMuted = !isMuted;
                setVolume(isMuted);
                break;
            }
            case R.id.btn_favorite:{
                // Unlike the other panel buttons, this one does not report a panel interaction
                // first.
                presenter.provideFavoriteClick();
                break;
            }
            case R.id.btn_next_source:{
                if (playerContainerView!=null)
                    playerContainerView.onNextClick(true);
                break;
            }
        }

    }

    /**
     * This and the other empty callbacks below are required by the listener interfaces; these
     * events are ignored here.
     */
    @Override
    public void onTimelineChanged(long progress) {
    }

    @Override
    public void onPauseClick() {

    }

    @Override
    public void onPlayClick() {

    }

    @Override
    public void onStopClick() {

    }

    @Override
    public void onSubtitlesButtonClick() {

    }

    @Override
    public void onMute(boolean isMuted) {

    }

    @Override
    public void onQualityClick() {

    }

    @Override
    public void onOrbitChanged(OrbitInfo orbitInfo) {

    }

    @Override
    public void onVideoResolutionChanged(int videoWidth, int videoHeight) {

    }

    /**
     * Player errors are not handled or shown by this fragment.
     */
    @Override
    public void onErrorValvoroTVPlayer(String message, VideoPlayer.ErrorCode errorCode) {

    }

    @Override
    public void onAdvertValvoroTVPlayer(boolean isFullscreenAdvert) {

    }

    @Override
    public void onPausedAdvertValvoroTVPlayer() {

    }

    /**
     * Logs one "buffering" event for every buffering start. Buffering during initialisation goes
     * through initBufferingStart instead and logs nothing.
     */
    @Override
    public void bufferingStart() {
        Bundle bundle = new Bundle();
        bundle.putString("channel", getArguments().getString(KEY_CHANNEL_NAME));
        firebaseAnalytics.logEvent("buffering", bundle);
    }

    @Override
    public void bufferingEnd() {

    }

    @Override
    public void initBufferingStart() {

    }

    @Override
    public void initBufferingEnd() {

    }

    // Reports an interaction through the panel's private actions listener so the controls stay open
    private void fixClosingPanelWhenClick() {
        if (liveStreamControlsView != null) {
            try {
                // getDeclaredField sees only fields declared by that exact class, so the lookup
                // targets the direct superclass of LiveStreamControlsView. If that superclass or
                // the field name differs, the exception is printed, no interaction is reported,
                // and the click is still handled afterwards.
                Field field = LiveStreamControlsView.class.getSuperclass()
                        .getDeclaredField("actionsListener");
                field.setAccessible(true);
                VideoPanel.Actions actionsListener = (VideoPanel.Actions) field.get(liveStreamControlsView);
                // A null listener throws here too, and that exception is also caught and printed.
                actionsListener.onStartInteractionWithPanel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
