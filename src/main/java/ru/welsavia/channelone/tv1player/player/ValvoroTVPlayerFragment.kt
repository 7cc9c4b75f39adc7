/*
 * Hosts a live-stream video player in a fragment: it builds its setup from the fragment arguments,
 * fetches and parses a remote config, and then runs a chain of asynchronous lookups before
 * playback starts. The chain goes from initializePlayer to OrbitInfoProvider, whose result reaches
 * streamDataReceiver. That receiver builds the EPG provider and asks LiveStreamInfoProvider for
 * stream info, and playlistListener.onComplete then calls startPlayer, which maps the data into a
 * PlayerDataSource and hands it to the player. Looping jobs on coroutineScope track buffering
 * timeout, on-screen size, the reserve config URL and forced capping. Config and stream failures
 * go through processError to the client listener and the replaceable error handler, and
 * onDestroyView calls release to tear everything down.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.ui.StyledPlayerView
import su.litvak.chromecast.api.v2.ChromeCast

import java.net.CookieHandler
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import retrofit2.Retrofit

import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.ad.AdClickListener
import ru.welsavia.channelone.tv1player.api.LiveStreamInfoProvider
import ru.welsavia.channelone.tv1player.api.OrbitInfoProvider
import ru.welsavia.channelone.tv1player.api.RetrofitOkHttpClient
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.StreamDataCallback
import ru.welsavia.channelone.tv1player.api.entries.CafSender
import ru.welsavia.channelone.tv1player.api.entries.Tracking
import ru.welsavia.channelone.tv1player.api.entries.Watermark
import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource
import ru.welsavia.channelone.tv1player.api.model.OrbitTrackingData
import ru.welsavia.channelone.tv1player.cast.ChromeCastDeviceViewModel
import ru.welsavia.channelone.tv1player.cast.ChromeCastIsAvailableListener
import ru.welsavia.channelone.tv1player.cast.ChromeCastService
import ru.welsavia.channelone.tv1player.cast.ChromeCastStreamListener
import ru.welsavia.channelone.tv1player.di.module.HttpModule
import ru.welsavia.channelone.tv1player.dialog.ErrorDialogBuilder
import ru.welsavia.channelone.tv1player.dialog.SelectCafDeviceDialogBuilder
import ru.welsavia.channelone.tv1player.dialog.SelectQualityDialogBuilder
import ru.welsavia.channelone.tv1player.dialog.WarningDialogBuilder
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.entities.VLightConfig
import ru.welsavia.channelone.tv1player.epg.EpgApiListener
import ru.welsavia.channelone.tv1player.epg.EpgListener
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.epg.InternalEpgListener
import ru.welsavia.channelone.tv1player.epg.model.ClientProgram
import ru.welsavia.channelone.tv1player.epg.model.EpgInitialData
import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.exceptions.EmptyUrlsQueueException
import ru.welsavia.channelone.tv1player.exceptions.StreamException
import ru.welsavia.channelone.tv1player.player.model.AdPlayerSettings
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.player.model.GeoInfo
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo
import ru.welsavia.channelone.tv1player.player.model.OrbitDependentlyDataSource
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.WarningId
import ru.welsavia.channelone.tv1player.player.model.mapper.GeoInfoMapper
import ru.welsavia.channelone.tv1player.player.model.mapper.OrbitDependentlyDataSourceMapper
import ru.welsavia.channelone.tv1player.providers.MediahillsProvider
import ru.welsavia.channelone.tv1player.tracker.TrackerSettings
import ru.welsavia.channelone.tv1player.tracker.internal.AdCounter
import ru.welsavia.channelone.tv1player.tracker.internal.TimeCountsResolver
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheUtils
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingConfigMapper
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingMustacheResolver
import ru.welsavia.channelone.tv1player.util.ConfigParser
import ru.welsavia.channelone.tv1player.util.DeviceUtils
import ru.welsavia.channelone.tv1player.util.DrmUtils
import ru.welsavia.channelone.tv1player.util.IdHelper
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.NetworkUtils
import ru.welsavia.channelone.tv1player.util.QualityUtils
import ru.welsavia.channelone.tv1player.util.ScreenResolutionUtils
import ru.welsavia.channelone.tv1player.util.StringUtils
import ru.welsavia.channelone.tv1player.util.UrlModifier
import ru.welsavia.channelone.tv1player.util.VLightUtils
import ru.welsavia.channelone.tv1player.widget.FragmentContainerLayout
import ru.welsavia.channelone.tv1player.widget.LiveStreamControlsView
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.tvis.views.TvisContainerView

/**
 * Fragment created through createNewInstance with an arguments bundle. playerConfiguration is
 * built in onCreate and must exist before onCreateView and onViewCreated, which both read it.
 */
class ValvoroTVPlayerFragment : BaseFragment() {

    /**
     * A single OkHttp client used for remote config downloads; configParser fetches and parses
     * configs through it.
     */
    private val httpClient: OkHttpClient = HttpModule().provideOkHttpClient()
    private val configParser = ConfigParser(httpClient)

    /**
     * Shared scope for every background job started here; release cancels it after cancelling each
     * job handle.
     */
    internal val coroutineScope = ValvoroTVPlayerFragmentCoroutineScope()

    /**
     * Built in onCreate with the configured connect and read timeouts, then passed to every API
     * and EPG provider created by this fragment.
     */
    private lateinit var retrofit: Retrofit
    /**
     * A provider reference is held only while its request is running, so cancelActiveCalls can
     * abort it; the success and error callbacks set it back to null.
     */
    private var currentLiveStreamInfoProvider: LiveStreamInfoProvider? = null
    private var currentOrbitInfoProvider: OrbitInfoProvider? = null

    internal var chromeCastService: ChromeCastService? = null
    internal var cafSender: CafSender? = null
    internal var cafScannerJob: Job? = null
    private var epgProvider: EpgProvider? = null

    /**
     * Handles to the looping jobs. Each setup method cancels the previous handle before launching
     * a new one, so a restart replaces a loop instead of adding a second one.
     */
    private var bufferingTimeoutCheckerJob: Job? = null
    private var fullscreenCheckerJob: Job? = null
    private var reserveFlagCheckerJob: Job? = null
    internal var beforeForceCappingCheckJob: Job? = null
    private var forceCappingCheckerJob: Job? = null

    private lateinit var playerContainer: ViewGroup
    private lateinit var tvisContainer: TvisContainerView
    private var playerDataSource: PlayerDataSource? = null
    private var geoInfo: GeoInfo? = null
    private var orbitDependentlyDataSource: OrbitDependentlyDataSource? = null
    private var drmInfo: DrmInfo? = null

    /**
     * Computed once, on first read, as the time elapsed since startTime, which onResume sets. For
     * example, startTime 1000 and a first read at 1350 give 350 ms, which createPlayer passes to
     * the player as timeToInit.
     */
    private val playerInitStartTime: Long by lazy {
        System.currentTimeMillis() - startTime
    }

    /**
     * True between onPause and onResume; passed to the player on each change and when startPlayer
     * starts playback.
     */
    private var isHiddenState = false
    /**
     * Set by retry so that the next restartPlayer fetches orbit and stream info again, instead of
     * restarting from the cached liveStreamInfoResolver.
     */
    private var isNeedToGetNewLiveStreamInfo = false
    /**
     * Kept so that a player created later by createPlayer starts already aware of
     * picture-in-picture mode.
     */
    private var isPictureInPicture = false

    /**
     * Detected in onViewCreated and used as the denominator of the fullscreen share check.
     */
    private var screenResolution: ScreenResolutionUtils.ScreenResolution? = null

    internal var mainVideoPlaybackCompleted = false
    internal var mainVideoWasStarted = false

    internal lateinit var playerConfiguration: PlayerConfiguration

    /**
     * Config URL now in use; the reserve poller compares new URLs against it so that the same
     * config is not loaded twice.
     */
    private var currentConfigUrl: String? = null

    /**
     * Holds the value from setPlayerViewFillType so that it still applies when the player view is
     * found later in initPlayerUi.
     */
    private var resizeMode = 0
    private var startTime = 0L

    internal var liveStreamInfoResolver: LiveStreamInfoResolver? = null
    private var timeCountsResolver: TimeCountsResolver? = null
    private var adCounter: AdCounter? = null
    internal val apiMustacheResolver = ApiMustacheResolver()

    private var multicastLock: WifiManager.MulticastLock? = null
    internal var valvoroTVPlayer: ValvoroTVPlayer? = null

    internal var valvoroStatisticTracker: ValvoroStatisticTracker? = null

    private var simpleExoPlayerView: StyledPlayerView? = null
    private lateinit var valvoroLogo: ImageView
    internal lateinit var logoProgressBar: ProgressBar
    internal lateinit var largeProgressBar: ProgressBar
    internal lateinit var liveStreamVideoPanel: LiveStreamControlsView
    private lateinit var defaultBlackoutMessage: TextView

    /**
     * True from restoreState until startPlayer runs. While it is true, playback after init is
     * suppressed and restartPlayer's default autoPlayback is false.
     */
    private var mRestoring = false

    internal var dialogButtonListener: DialogButtonListener? = null
    private var vastViewOverlayProducer: (() -> VastViewOverlay)? = null

    /**
     * Default warning handler. Only WARNTO is acted on: it shows a retry dialog with the
     * configured text, or the built-in loading-timeout string when none is set. Other warnings are
     * ignored, and nothing is shown once the fragment is detached or has no context.
     */
    private val valvoroTVPlayerWarningHandlerDefault = object : ValvoroTVPlayerWarningHandler {
        override fun handleWarning(warningId: WarningId) {
            if (!isAdded) return

            val context = context ?: return

            when (warningId) {
                WarningId.WARNTO -> {
                    val warningMessage = playerConfiguration.messageIfNoFirstPlayOrAdText
                        ?: context.getString(R.string.loading_timeout_message)
                    val buttonText = context.getString(R.string.video_retry_button)

                    showDialogSafely(
                        WarningDialogBuilder(context, warningMessage, buttonText)
                            .setOnClickButton(WarningRetryClickListener(this@ValvoroTVPlayerFragment))
                            .build()
                    )
                }
                else -> {
                }
            }
        }
    }

    /**
     * Default error handler. It first cancels the buffering-timeout loop so that a timeout warning
     * cannot appear on top of the error dialog, then shows a dialog with retry, exit and cancel
     * actions bound to this fragment.
     */
    private val valvoroTVPlayerErrorHandlerDefault = object : ValvoroTVPlayerErrorHandler {
        override fun handleError(error: ErrorId, errorCode: String?) {
            if (!isAdded) return

            bufferingTimeoutCheckerJob?.cancel()

            val context = context ?: return

            showDialogSafely(
                ErrorDialogBuilder(context, error, errorCode)
                    .setOnRetryClickButton(ErrorRetryClickListener(this@ValvoroTVPlayerFragment))
                    .setOnExitClickButton(ErrorExitClickListener(this@ValvoroTVPlayerFragment))
                    .setOnCancelListener(ErrorCancelListener(this@ValvoroTVPlayerFragment))
                    .build()
            )
        }
    }

    /**
     * Clients may replace this handler; setValvoroTVPlayerErrorHandler(null) restores the default.
     */
    private var valvoroTVPlayerErrorHandler: ValvoroTVPlayerErrorHandler = valvoroTVPlayerErrorHandlerDefault

    /**
     * Passed into each PlayerDataSource; it is also saved in onSaveInstanceState and read back by
     * restoreState.
     */
    internal var needToShowPreRoll = true
    internal var isFirstStart = true

    /**
     * Starts as a no-op. initValvoroTracker replaces it with a forwarder to the tracker, and
     * providers receive whichever value is current when they are constructed.
     */
    internal var secondaryApiErrorListener: SecondaryApiErrorListener = SecondaryApiErrorListener.Empty

    /**
     * Client listeners are stored here so that each new player from createPlayer receives them
     * again; the setters also push them into the running player.
     */
    private var fetchAvailableQualitiesListener: VideoPlayer.OnFetchAvailableQualitiesListener = VideoPlayer.OnFetchAvailableQualitiesListener.Empty
    private var onSubtitlesAvailableListener: VideoPlayer.OnSubtitlesAvailableListener = VideoPlayer.OnSubtitlesAvailableListener.Empty
    private var bufferingPlayerListener: BufferingPlayerListener = BufferingPlayerListener.Empty
    internal var mValvoroTVPlayerListener: ValvoroTVPlayerListener = ValvoroTVPlayerListener.Empty
    internal var chromeCastIsAvailableListener: ChromeCastIsAvailableListener = ChromeCastIsAvailableListener.Empty
    internal var chromeCastStreamListener: ChromeCastStreamListener = ChromeCastStreamListener.Empty
    internal var epgListener: EpgListener = EpgListener.Empty
    private var adEventsListener: AdEventsListener = AdEventsListener.Empty
    private var playerStateListener: VideoPlayer.OnStateChangedListener = VideoPlayer.OnStateChangedListener.Empty

    /**
     * Default ad click handler: it opens the click URL through AdClickedAction on the main thread.
     * setAdClickListener(null) falls back to this handler.
     */
    private val defaultAdClickListener = object : AdClickListener {
        override fun onAdClicked(clickUrl: String) {
            runInMainThread(AdClickedAction(this@ValvoroTVPlayerFragment, clickUrl))
        }
    }

    private var adClickListener: AdClickListener = defaultAdClickListener

    /**
     * By default a buffering timeout raises WARNTO through the default warning handler, not the
     * client error handler, and resuming dismisses any open dialog. setOnBufferTimeout can replace
     * either callback or null it out.
     */
    private var onBufferingTimeout: (() -> Unit)? = {
        valvoroTVPlayerWarningHandlerDefault.handleWarning(WarningId.WARNTO)
    }
    private var onBufferingResume: (() -> Unit)? = {
        dismissDialogIfExist()
    }

    /**
     * One completion callback object is shared by every player this fragment creates;
     * setValvoroTVPlayerListener forwards the client listener into it.
     */
    private val completionCallbacks = CompletionCallbacksImpl(this)

    /**
     * Registered in onResume and unregistered in onPause. Each Wi-Fi state broadcast cancels the
     * running scan job and starts a fresh one on the main thread, so only the latest state is
     * acted on.
     */
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            cafScannerJob?.cancel()

            cafScannerJob = coroutineScope.launch(Dispatchers.Main) {
                wifiStateChangedWork(this@ValvoroTVPlayerFragment)
            }
        }
    }

    /**
     * Builds Widevine DrmInfo with apiSecureUrl, an empty array and false. If
     * UnsupportedDrmException is thrown, the stack trace is printed and drmInfo keeps whatever it
     * held before.
     */
    private fun generateDrmInfo() {
        try {
            drmInfo = DrmInfo(
                    DrmUtils.DrmScheme.WIDEVINE.schemeName,
                    playerConfiguration.apiSecureUrl,
                    arrayOf(),
                    false)
        } catch (e: UnsupportedDrmException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens a URL in an external app through ACTION_VIEW.
     */
    internal fun openBrowser(url: String) {
        Loggi.d(TAG, "Open browser with url = $url")

        // Removes every CR, LF and tab, then trims leading and trailing characters up to space, so
        // a URL that arrives with embedded line breaks still parses into a usable Uri.
        val editedUrl = url.replace("[\\r\\n\\t]".toRegex(), "").trim { it <= ' ' }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(editedUrl)
        // Starts only when some activity resolves the intent, which avoids
        // ActivityNotFoundException when no app can open the link.
        if (activity != null && intent.resolveActivity(activity!!.packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * The order here matters: the configuration is built before Retrofit because Retrofit reads
     * its timeouts, and restoreState runs last so that restored flags are set before the view is
     * created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Installed before any network client is used, so that cookies from config and stream
        // requests share one store.
        setupCookieHandler()
        playerConfiguration = setupConfiguration()
        currentConfigUrl = getConfigFromArgs()

        timeCountsResolver = TimeCountsResolver()
        adCounter = AdCounter()

        retrofit = RetrofitOkHttpClient.getClient(
                ValvoroSDK.getInstance(),
                playerConfiguration.connectTimeout.toLong(),
                playerConfiguration.readTimeout.toLong()
        )

        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    /**
     * Inflates the fragment layout and fills the controls slot with the layout resource chosen by
     * the configuration.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_valvoro_player, container, false) as FragmentContainerLayout

        // On every size change, the player's max resolution is capped to the container; the
        // arguments are passed as height first, then width.
        layout.setChangeSizeListener { width: Int, height: Int ->
            valvoroTVPlayer?.setMaxResolution(height, width)
        }

        val id = getCorrectPlayerResId()

        // Any previous children of controls_layout are removed so that only the configured
        // controls layout is present.
        val playerControlView = layout.findViewById(R.id.controls_layout) as FrameLayout
        playerControlView.removeAllViews()
        inflater.inflate(id, playerControlView, true)

        return layout
    }

    private fun getCorrectPlayerResId(): Int {
        return playerConfiguration.resLiveStreamControls
    }

    /**
     * View lookups run first because the player created later needs the player view and the ad and
     * tvis containers. The remote config load is then started in a coroutine.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        screenResolution = ScreenResolutionUtils.detectScreenResolution(activity)
        setupFullscreenChecker()
        initAdContainer(view)
        initVitinaLogo(view)
        initDefaultBlackoutMessageView(view)
        initPlayerUi(view)

        // Decodes the token from the arguments, picks the actual config URL and falls back to the
        // arguments URL when none is returned. It loads that config, and starts reserve polling
        // only after the first load returns.
        coroutineScope.launch {
            val reserveFlagsConfig = VLightUtils.getAndDecodeToken(arguments, apiMustacheResolver)
            val actualUrlConfig = getActualUrlConfig(reserveFlagsConfig)
            val initialConfigUrl = actualUrlConfig.url ?: getConfigFromArgs()
            currentConfigUrl = initialConfigUrl
            initializePlayerFromRemoteConfig(initialConfigUrl)
            setupReserveFlagJob(reserveFlagsConfig)
        }
    }

    /**
     * Marks the player visible again, resumes it from background per configuration and starts
     * listening for Wi-Fi state changes. startTime is reset here, which feeds playerInitStartTime.
     */
    override fun onResume() {
        super.onResume()
        startTime = System.currentTimeMillis()
        isHiddenState = false
        valvoroTVPlayer?.apply {
            this.setHiddenState(isHiddenState)
            this.resumeFromBackground(playerConfiguration.isPlayingInBackground)
        }

        val intfilters = IntentFilter()
        intfilters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)

        // Registration failures are only logged, so a resume never crashes on the receiver.
        try {
            context?.registerReceiver(wifiStateReceiver, intfilters)
        } catch (e: Exception) {
            Loggi.w(RECEIVER_TAG, "Error on register wifi receiver: ${e.message}")
        }
    }

    /**
     * Forwards the picture-in-picture state to the tracker and the player, and drops any ad in
     * progress or queued in the player.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        isPictureInPicture = isInPictureInPictureMode
        valvoroStatisticTracker?.setOnPipMode(isInPictureInPictureMode)
        valvoroTVPlayer?.apply {
            setIsInPictureInPicture(isInPictureInPictureMode)
            stopAdIfNeed()
            clearCurrentAd()
        }
    }

    /**
     * Casting is offered only when the player exists and is STARTED, PREPARED or PAUSED; with no
     * player the result is false.
     */
    internal fun isStateCorrectForChromeCast() =
        valvoroTVPlayer?.state?.let { isStateCorrectForChromeCast(it) } ?: false

    private fun isStateCorrectForChromeCast(state: VideoPlayer.State) =
        state == VideoPlayer.State.STARTED
                || state == VideoPlayer.State.PREPARED
                || state == VideoPlayer.State.PAUSED

    /**
     * Marks the player hidden, releases the multicast lock taken for cast discovery and stops
     * Wi-Fi broadcasts; startCastDiscovery acquires a new lock later.
     */
    override fun onPause() {
        super.onPause()
        isHiddenState = true
        valvoroTVPlayer?.setHiddenState(isHiddenState)

        if (multicastLock?.isHeld == true) {
            multicastLock?.release()
            multicastLock = null
        }

        try {
            context?.unregisterReceiver(wifiStateReceiver)
        } catch (e: Exception) {
            Loggi.w(RECEIVER_TAG, "Error on unregister wifi receiver: ${e.message}")
        }
    }

    /**
     * The player decides from isPlayingInBackground whether to keep playing while hidden.
     */
    override fun onStop() {
        super.onStop()
        Loggi.d(TAG, "onStop")

        valvoroTVPlayer?.hidePlayer(playerConfiguration.isPlayingInBackground)
    }

    /**
     * Everything created for playback is torn down together with the view; see release.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Loggi.d(TAG, "onDestroyView")
        release()
    }

    /**
     * Written only when a player exists; restoreState reads this key back into needToShowPreRoll.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (valvoroTVPlayer != null) {
            outState.putBoolean(STATE_PRE_ROLL_COMPLETED, needToShowPreRoll)
        }
    }

    /**
     * When the logo is enabled, it is shown together with the small progress bar; otherwise the
     * logo is hidden and the large progress bar is used instead.
     */
    private fun initVitinaLogo(view: View) {
        valvoroLogo = view.findViewById(R.id.logo_valvoro)
        logoProgressBar = view.findViewById(R.id.progress_bar)
        largeProgressBar = view.findViewById(R.id.large_progress_bar)

        if (playerConfiguration.isLogoVisible) {
            showValvoroLogo()
        } else {
            hideValvoroLogo()
        }
    }

    private fun initDefaultBlackoutMessageView(view: View) {
        defaultBlackoutMessage = view.findViewById(R.id.blackout_default_message)
        // INVISIBLE rather than GONE, so the layout keeps its space when
        // showDefaultBlackoutMessage switches it on.
        defaultBlackoutMessage.visibility = View.INVISIBLE
    }

    /**
     * Applies configuration to the live controls and the player view.
     */
    private fun initPlayerUi(view: View) {
        liveStreamVideoPanel = view.findViewById(R.id.live_stream_controls)
        liveStreamVideoPanel.setIsTvPlayer(playerConfiguration.isTvPlayer)

        // Static flag in DeviceUtils, set for the whole process from this fragment's
        // configuration.
        DeviceUtils.isTvModeEnabled = playerConfiguration.isTvPlayer
        liveStreamVideoPanel.setProgressBarVisibility(playerConfiguration.isProgressBarVisible)
        liveStreamVideoPanel.setProgramTitleIsVisible(playerConfiguration.isProgramTitleVisible)

        simpleExoPlayerView = view.findViewById(R.id.player_view)
        simpleExoPlayerView?.apply {
            resizeMode = this@ValvoroTVPlayerFragment.resizeMode
            // Turns off StyledPlayerView's own controller; the controls come from the live
            // controls view. The shutter colour matches the background so that no other colour
            // shows before the first frame.
            useController = false
            requestFocus()
            setBackgroundColor(playerConfiguration.backgroundColor)
            setShutterBackgroundColor(playerConfiguration.backgroundColor)
        }
    }

    /**
     * Compares by identity and installs DEFAULT_COOKIE_MANAGER as the process-wide CookieHandler
     * only when a different handler is set.
     */
    private fun setupCookieHandler() {
        val cookieHandler = CookieHandler.getDefault()
        if (cookieHandler !== DefaultValues.DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DefaultValues.DEFAULT_COOKIE_MANAGER)
        }
    }

    /**
     * Creates a configuration and fills it from the arguments in three steps: device type,
     * controls, then optional behaviour. A null bundle is passed through to the mapper as is.
     */
    private fun setupConfiguration(): PlayerConfiguration {
        val bundle = arguments
        val playerConfiguration = PlayerConfiguration.createConfiguration()

        ConfigurationMapper.initDeviceType(bundle, playerConfiguration)
        ConfigurationMapper.initPlayerControls(bundle, playerConfiguration)
        ConfigurationMapper.initOptionalPlayerBehaviour(bundle, playerConfiguration)

        return playerConfiguration
    }

    /**
     * Returns an empty string when the bundle or the "arg_remote_config_url" key is missing.
     */
    private fun getConfigFromArgs(): String {
        return arguments?.getString("arg_remote_config_url", "") ?: ""
    }

    /**
     * Loads and applies the remote config on the IO dispatcher. Parse failures become API0IU,
     * API0DE or API0NW errors, and success hands the config to remoteConfigApplied on the main
     * thread.
     */
    private suspend fun initializePlayerFromRemoteConfig(rawRemoteConfigUrl: String?) {
        withContext(Dispatchers.IO) {
            // A new session id and PR value are generated for each load, before the URL templates
            // are resolved.
            MustacheUtils.regenerateSessionId()
            MustacheUtils.regeneratePR()

            val actualConfigUrl = apiMustacheResolver.createValidUrl(rawRemoteConfigUrl)

            val curatedVersionUrl = UrlModifier.addSdkVersionToUrl(actualConfigUrl)

            // Tries the URL with the SDK version added first. If that parse does not Finish, it
            // retries with the plain resolved URL, and newUrl records which URL was used. For
            // example, a NetworkError on the versioned URL followed by Finish on the plain one
            // applies the plain URL.
            var newUrl = curatedVersionUrl
            var parserResult = configParser.parse(curatedVersionUrl, apiMustacheResolver)
            if (parserResult !is ConfigParser.ParserResult.Finish) {
                newUrl = actualConfigUrl
                parserResult = configParser.parse(actualConfigUrl, apiMustacheResolver)
            }

            // Only the final attempt's result is checked: IncorrectUrlError, ParserError and
            // NetworkError each report their error and stop, and any other result falls through.
            when (parserResult) {
                is ConfigParser.ParserResult.IncorrectUrlError -> {
                    processError(ErrorId.API0IU, null)
                    return@withContext
                }

                is ConfigParser.ParserResult.ParserError -> {
                    processError(ErrorId.API0DE, null)
                    return@withContext
                }

                is ConfigParser.ParserResult.NetworkError -> {
                    processError(ErrorId.API0NW, null)
                    return@withContext
                }

                else -> {
                }
            }

            try {
                // A finished parse that carries no nested config counts as the data error API0DE.
                val remoteConfig = (parserResult as? ConfigParser.ParserResult.Finish)?.config?.result?.config

                if (remoteConfig == null) {
                    processError(ErrorId.API0DE, null)
                    return@withContext
                }

                // remoteConfigApplied receives the URL that actually worked and runs on the main
                // thread because it drives views and the player.
                withContext(Dispatchers.Main) {
                    remoteConfigApplied(
                            remoteConfig = remoteConfig,
                            remoteConfigFragment = this@ValvoroTVPlayerFragment,
                            actualConfigUrl = newUrl,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation of the load, for example by release cancelling the scope, is only
                // logged, so no error dialog appears; any other exception is reported as API0NW.
                Loggi.e("CANCELLED_INIT", e)
            } catch (e: Exception) {
                Loggi.e("GET_REMOTE_CONFIG_ERROR ", e)
                processError(ErrorId.API0NW, null)
            }
        }
    }

    /**
     * Shows the watermark container whenever the watermark has a uid token, but writes
     * "token:sdkVersion" into it only when the token equals the tracker user id.
     */
    internal fun initWatermark(watermark: Watermark?) {
        watermark?.uidToken?.also {
            val linearLayout = view?.findViewById<LinearLayout>(R.id.watermark_container)
            linearLayout?.visibility = View.VISIBLE
            Loggi.d(TrackerSettings.getUserId())
            if (TrackerSettings.getUserId() == it) linearLayout?.findViewById<TextView>(R.id.txt_uid)?.text = "$it:${MustacheUtils.sdkVersion}"
        }
    }

    /**
     * Restores flags from a recreated fragment. mRestoring stays true until startPlayer, which
     * keeps the first start from auto-playing.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        mRestoring = true

        needToShowPreRoll = savedInstanceState.getBoolean(STATE_PRE_ROLL_COMPLETED)
        mainVideoPlaybackCompleted = savedInstanceState.getBoolean(STATE_MAIN_VIDEO_PLAYBACK_COMPLETED)

        Loggi.d(TAG, "onCreate :: mRestoring=$mRestoring")
    }

    /**
     * A null listener is ignored and the previous one is kept. The listener is also pushed into
     * completionCallbacks so that player events reach it.
     */
    fun setValvoroTVPlayerListener(valvoroTVPlayerListener: ValvoroTVPlayerListener?) {
        if (valvoroTVPlayerListener == null) {
            return
        }

        mValvoroTVPlayerListener = valvoroTVPlayerListener
        completionCallbacks.setPlayerListener(valvoroTVPlayerListener)
    }

    /**
     * Stores the resize mode for a view created later and applies it at once to an existing view.
     */
    @Suppress("unused")
    fun setPlayerViewFillType(resizeMode: Int) {
        this.resizeMode = resizeMode
        simpleExoPlayerView?.resizeMode = resizeMode
    }

    /**
     * Metadata position updates from the player are moved to the main thread through
     * MetadataChangedAction.
     */
    private fun setMetaListeners() {
        valvoroTVPlayer?.setOnMetadataChangeListener(object : VideoPlayer.OnMetadataChangeListener {
            override fun onMetadataChanged(positionMs: Long) {
                runInMainThread(MetadataChangedAction(this@ValvoroTVPlayerFragment, positionMs))
            }
        })
    }

    /**
     * Replaces both buffering callbacks together; passing null for either disables that callback
     * in setupBufferingTimeoutChecker.
     */
    fun setOnBufferTimeout(onBufferTimeout: (() -> Unit)?, onBufferResume: (() -> Unit)?) {
        onBufferingTimeout = onBufferTimeout
        onBufferingResume = onBufferResume
    }

    /**
     * Every 5 s, on the main thread, measures how much of the screen the fragment view covers and
     * tells the tracker whether it counts as fullscreen.
     */
    private fun setupFullscreenChecker() {
        fullscreenCheckerJob?.cancel()

        fullscreenCheckerJob = coroutineScope.launch(Dispatchers.Main){
            while (isActive) {
                val rect = Rect()
                val fragmentView = this@ValvoroTVPlayerFragment.view
                // A view that is off screen gets an empty rect, so its area is zero.
                if (fragmentView != null && !fragmentView.getGlobalVisibleRect(rect)) {
                    rect.setEmpty()
                }
                // Visible area divided by the screen area. A negative top or left makes the code
                // use the bottom or right alone as the span. For example, 1080 by 1800 visible on
                // a 1080 by 1920 screen gives 0.9375, which is at least 0.9, so the view counts as
                // fullscreen.
                val square = ((if (rect.top >= 0) rect.bottom - rect.top else rect.bottom) *
                        (if (rect.left >= 0) rect.right - rect.left else rect.right)).toFloat() /
                        ((screenResolution?.widthPixels ?: 0) * (screenResolution?.heightPixels ?: 0))

                valvoroStatisticTracker?.setIsFullscreen(square >= FULLSCREEN_RATIO)

                delay(FULLSCREEN_CHECK_TIMEOUT)
            }
        }

    }

    /**
     * Asks VLightUtils for the current config URL. When it says to switch but gives no URL, the
     * result is replaced with the arguments URL and needToSwitch set to true.
     */
    private suspend fun getActualUrlConfig(
            vLightConfig: VLightConfig?
    ): VLightUtils.FetchVLightBeatResult {
        var vLightBeatResult = VLightUtils.getActualUrl(vLightConfig)

        if (vLightBeatResult.url == null && vLightBeatResult.needToSwitch) {
            vLightBeatResult = VLightUtils.FetchVLightBeatResult(getConfigFromArgs(), true)
        }

        return vLightBeatResult
    }

    /**
     * Cancels any previous poller and starts none when there is no config from the token.
     */
    private fun setupReserveFlagJob(vLightConfig: VLightConfig?) {
        reserveFlagCheckerJob?.cancel()

        if (vLightConfig == null) return

        reserveFlagCheckerJob = coroutineScope.launch {
            while (isActive) {
                // Waits before checking, so the first re-check happens 60 s after the initial
                // load.
                delay(RESERVE_FLAG_REQUEST_TIMEOUT)

                val actualUrlResult = getActualUrlConfig(vLightConfig)
                val actualUrl = actualUrlResult.url

                // Reloads only when a switch is requested, a URL is present and it differs from
                // the current one; for example, the same URL returned twice is reloaded only once.
                if (actualUrlResult.needToSwitch && actualUrl != null &&
                        currentConfigUrl != actualUrl) {
                    currentConfigUrl = actualUrl
                    reInitializePlayerFromRemoteConfig(actualUrl)
                }
            }
        }
    }

    /**
     * Replaces the forced-capping loop; a null URL only stops the old loop.
     */
    internal fun setupForceCappingCheckerJob(url: String?, timeout: Long) {
        forceCappingCheckerJob?.cancel()

        if (url == null) return

        forceCappingCheckerJob = coroutineScope.launch {
            forceCappingCheckerLoop(url, this@ValvoroTVPlayerFragment, timeout)
        }
    }

    /**
     * Restarts the watchdog that warns when neither content nor an advert is playing within
     * timeout ms.
     */
    internal fun setupBufferingTimeoutChecker(timeout: Int) {
        bufferingTimeoutCheckerJob?.cancel()

        bufferingTimeoutCheckerJob = coroutineScope.launch {
            var checkPassed = false
            val initTime = System.currentTimeMillis()

            while (isActive) {

                val vpState = valvoroTVPlayer?.state
                // Stops when the player is STARTED, or is showing an advert in any state other
                // than PREPARING and NULL. The resume callback runs only if the timeout had
                // already fired.
                if (vpState != VideoPlayer.State.PREPARING && vpState != VideoPlayer.State.NULL &&
                                (vpState == VideoPlayer.State.STARTED ||
                                        valvoroTVPlayer?.contentType == VideoPlayer.ContentType.ADVERT)) {
                    if (checkPassed) {
                        onBufferingResume?.invoke()
                    }
                    return@launch
                }

                // Fires the timeout once. With a timeout of 8000 ms and 1 s polling, it fires on
                // the first check after 8 s; the loop keeps polling so that it can report the
                // resume.
                if (!checkPassed && System.currentTimeMillis() > initTime + timeout) {
                    onBufferingTimeout?.invoke()
                    checkPassed = true
                }

                delay(1000)
            }
        }
    }

    /**
     * Dismisses any dialog, creates a new player bound to the player view and starts the orbit
     * lookup. The result of that lookup arrives in streamDataReceiver.
     */
    internal fun initializePlayer() {
        dismissDialogIfExist()

        valvoroTVPlayer = createPlayer()
        // Without a player view this returns before the orbit lookup, and the new player is left
        // unstarted.
        valvoroTVPlayer?.setDisplay(simpleExoPlayerView ?: return)

        currentOrbitInfoProvider = OrbitInfoProvider(retrofit, playerConfiguration, streamDataReceiver, secondaryApiErrorListener)
        currentOrbitInfoProvider!!.setUpCurrentOrbit()

        setMetaListeners()
    }

    /**
     * Sends the start or stop flag with the configured URL, token and epgId, using the shared
     * retrofit and URL resolver.
     */
    internal suspend fun updateMediahills(isStart: Boolean) {
        MediahillsProvider.updateMediahillsData(
                context,
                playerConfiguration.mediahillsSocApiUrl,
                playerConfiguration.mediahillsToken,
                isStart,
                retrofit,
                apiMustacheResolver,
                playerConfiguration.epgId
        )
    }

    /**
     * Builds a new player from the current configuration and re-applies capping, the overlay
     * producer, the client listeners and the cast-availability hook. The player view must already
     * exist, or this throws a RuntimeException.
     */
    private fun createPlayer(): ModernValvoroTVPlayer {
        val bundle = arguments

        val isSoftwareAdRender =
                bundle?.getBoolean("is_software_ad_render", false) ?: false

        // The ad click is routed through a lambda that reads adClickListener when the ad is
        // clicked, so a listener set after creation still applies.
        val adPlayerSetting = AdPlayerSettings(
                playerConfiguration.adLoadOnQuartile,
                playerConfiguration.midrollSlotDurationBehaviour,
                { clickUrl -> adClickListener.onAdClicked(clickUrl) },
                !playerConfiguration.isMidrollSkipDisabled,
                playerConfiguration.isUseMultiVast
        )
        val player = ModernValvoroTVPlayer(
                context = requireContext(),
                liveStreamControlsView = liveStreamVideoPanel,
                userAgent = playerConfiguration.userAgent,
                playerContainer = playerContainer,
                tvisContainerView = tvisContainer,
                isTvPlayer = playerConfiguration.isTvPlayer,
                exoPlayerView = simpleExoPlayerView ?: throw RuntimeException("Player view is null"),
                callbacks = completionCallbacks,
                bufferingPlayerListener = bufferingPlayerListener,
                adEventsListener = adEventsListener,
                isPictureInPicture = isPictureInPicture,
                isFirstStart = isFirstStart,
                adPlayerSetting = adPlayerSetting,
                adUseSoftwareRender = isSoftwareAdRender,
                initPlayerConfiguration = playerConfiguration,
                timeToInit = playerInitStartTime,
                prerollIntervalSec = playerConfiguration.prerollsIntervalSec,
                allowedAdvertDomains = playerConfiguration.allowedAdvertDomains
        )

        player.setAutoCappingIsEnabled(playerConfiguration.isAutoCappingEnabled)
        // Forced capping is set only when enabled; aesthete capping also needs a non-TV player.
        if (playerConfiguration.isForcedCappingEnabled) {
            player.setForceCappingBitrate(playerConfiguration.forcedCappingMaxBitrateKbps)
        }
        if (playerConfiguration.isAestheteCappingEnabled) {
            if (!playerConfiguration.isTvPlayer) {
                player.setAestheteCappingBitrate(playerConfiguration.aestheteCappingMaxBitrateKbps)
            }
        }

        // An overlay producer is applied only if one has been set.
        vastViewOverlayProducer?.let { player.setVastViewOverlayProducer(it) }

        player.setOnFetchAvailableQualitiesListener(fetchAvailableQualitiesListener)
        player.setOnSubtitlesAvailableListener(onSubtitlesAvailableListener)
        player.setOnStateChangedListener(playerStateListener)

        // Each player state change re-evaluates whether casting can be offered: it is false with
        // no cast service, otherwise it needs a valid player state and at least one available
        // device.
        player.setOnChromeCastStateAvailableListener(object : ValvoroTVPlayer.OnChromeCastStateChangedListener {
            override fun onStateChanged(videoPlayerState: VideoPlayer.State) {
                if (chromeCastService == null) {
                    chromeCastIsAvailableListener.onChromeCastIsAvailableListener(false)
                } else {
                    val isAvailableChromeCast = (isStateCorrectForChromeCast(videoPlayerState)
                            && chromeCastService?.isAvailableDevices() == true)
                    chromeCastIsAvailableListener.onChromeCastIsAvailableListener(isAvailableChromeCast)
                }
            }
        })
        return player
    }

    /**
     * Replaces the statistics tracker. The old one is released and the error listener is
     * re-pointed at the tracker first.
     */
    internal fun initValvoroTracker(trackingConfig: Tracking?) {
        clearTracker()
        initSecondaryApiErrorListener()
        val trackingInfo = TrackingConfigMapper.mapConfigToInfo(trackingConfig)
        // If release already nulled the shared resolver or counter, new local ones are made for
        // this tracker and are not stored.
        val timeResolver = timeCountsResolver ?: TimeCountsResolver()
        val adCounter = adCounter ?: AdCounter()
        val trackingMustacheResolver = TrackingMustacheResolver(timeResolver)
        valvoroStatisticTracker = ValvoroStatisticTracker(trackingInfo, trackingMustacheResolver,
                timeResolver, adCounter, playerConfiguration.userAgent)
    }

    /**
     * The forwarder reads valvoroStatisticTracker at each call, so errors after clearTracker are
     * dropped without failing.
     */
    private fun initSecondaryApiErrorListener() {
        secondaryApiErrorListener = object : SecondaryApiErrorListener {
            override fun onParseResponseError(apiUrl: String?, e: Throwable?) {
                valvoroStatisticTracker?.onApiParseResponseError(apiUrl, e)
            }

            override fun onRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?) {
                valvoroStatisticTracker?.onApiRequestHttpErrorCode(httpErrorCode, apiUrl, e)
            }
        }
    }

    /**
     * Receives the orbit lookup result and moves on to the stream info request.
     */
    private val streamDataReceiver = object : StreamDataCallback {
        override fun collectStreamData(liveStreamApiDataSource: LiveStreamApiDataSource, orbitTrackingData: OrbitTrackingData) {
            // Set up EPG first so that the existing tracker can be linked to the new provider
            // before orbit data is applied.
            initEpgProvider(liveStreamApiDataSource.epgUrl)

            val valvoroStatisticTracker = valvoroStatisticTracker
            val epgProvider = epgProvider
            if (epgProvider != null && valvoroStatisticTracker != null) {
                valvoroStatisticTracker.setEpgProvider(epgProvider)
            }
            valvoroStatisticTracker?.replaceDataFromOrbit(orbitTrackingData)
            playerConfiguration.customCdnDomain?.let { apiMustacheResolver.setCustomCdnDomain(it) }
            // The orbit lookup has finished, so there is no active call left to cancel.
            currentOrbitInfoProvider = null
            orbitDependentlyDataSource = OrbitDependentlyDataSourceMapper.map(liveStreamApiDataSource)
            // The stream info result arrives in playlistListener, which starts the player.
            currentLiveStreamInfoProvider = LiveStreamInfoProvider(retrofit, liveStreamApiDataSource, apiMustacheResolver, playerConfiguration.teleportConfig)
            currentLiveStreamInfoProvider?.requestLiveStreamInfo(playlistListener)
        }

        override fun sendSelectedOrbit(selectedOrbit: OrbitInfo) {
            Loggi.d("SELECTED_TIMEZONE", "selected orbit is: $selectedOrbit")

            // An epgId of -1 is skipped, so the tracker keeps its previous id; the client is told
            // about the orbit either way.
            if (selectedOrbit.epgId != -1) {
                valvoroStatisticTracker?.setEpgId(selectedOrbit.epgId.toString())
            }

            mValvoroTVPlayerListener.onOrbitChanged(selectedOrbit)
        }
    }

    /**
     * A null URL keeps the existing provider. Otherwise the old provider is released before a new
     * one is built from the configured repeat intervals.
     */
    private fun initEpgProvider(epgUrl: String?) {
        if (epgUrl == null) return

        epgProvider?.releaseEpgProvider()
        val epgListener = object : InternalEpgListener {
            override fun newProgramStarted(currentProgram: Program) {
                // The program change is posted to the main thread, and the coroutine work runs
                // separately on coroutineScope.
                runInMainThread(ProgramStartedAction(this@ValvoroTVPlayerFragment, currentProgram))

                coroutineScope.launch {
                    newProgramStartedCoroutine(this@ValvoroTVPlayerFragment)
                }
            }

            override fun onTvisUrlChanged() {
                // Ignored when the player is not a ModernValvoroTVPlayer or is in state NULL.
                val modernValvoroTVPlayer = valvoroTVPlayer as? ModernValvoroTVPlayer ?: return
                if (modernValvoroTVPlayer.state == VideoPlayer.State.NULL) return
                modernValvoroTVPlayer.startTvisServiceIfNeed()
            }
        }

        // EPG API failures are routed into the same secondary error listener used by the other
        // providers.
        val epgApiListener = object : EpgApiListener {
            override fun onEpgApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String, e: Throwable?) {
                secondaryApiErrorListener.onRequestHttpErrorCode(httpErrorCode, apiUrl, e)
            }

            override fun onEpgApiParseResponseError(apiUrl: String, e: Throwable?) {
                secondaryApiErrorListener.onParseResponseError(apiUrl, e)
            }
        }

        epgProvider = EpgProvider(
                epgInitialData = EpgInitialData(
                        epgUrl,
                        playerConfiguration.epgApiRequestRepeatSec,
                        playerConfiguration.epgRefreshRepeatSec
                ),
                epgListener = epgListener,
                epgApiListener = epgApiListener,
                retrofit = retrofit
        )
    }

    /**
     * Receives the stream info lookup result; a success builds the resolver and starts playback.
     */
    private val playlistListener = object : LiveStreamInfoProvider.LiveStreamPlaylistListener {

        override fun onComplete(liveStreamInfo: LiveStreamInfo?) {
            // Cleared before the isAdded check so that a detached fragment does not keep a
            // finished provider.
            currentLiveStreamInfoProvider = null
            if (!isAdded) return
            if (liveStreamInfo != null) {
                geoInfo = GeoInfoMapper.mapToGeoInfo(liveStreamInfo)
                // The resolver picks sources by srcOrder and tries each URL up to oneUrlMaxTries
                // times, starting at initialBitrate.
                liveStreamInfoResolver = LiveStreamInfoResolver(liveStreamInfo,
                        playerConfiguration.srcOrder,
                        playerConfiguration.oneUrlMaxTries,
                        playerConfiguration.initialBitrate)

                // Auto-play is suppressed when the fragment is coming back from saved state.
                val isPlayAfterInit = !mRestoring && playerConfiguration.isPlayAfterInit

                startPlayer(isPlayAfterInit)
            } else {
                processError(ErrorId.LS, null)
            }
        }

        override fun onSecondaryApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?) {
            secondaryApiErrorListener.onRequestHttpErrorCode(httpErrorCode, apiUrl, e)
        }

        override fun onSecondaryApiParseResponseError(apiUrl: String?, e: Throwable?) {
            secondaryApiErrorListener.onParseResponseError(apiUrl, e)
        }

        override fun onError(errorType: ErrorId) {
            currentLiveStreamInfoProvider = null
            if (!isAdded) return

            when (errorType) {
                // PTB is reported with no code and is not tracked. Every other error gets a
                // generated code, is sent to the tracker and is then shown.
                ErrorId.PTB -> processError(errorType, null)
                else -> {
                    val code = IdHelper.generateErrorCode()
                    val title = StringUtils.createErrorTitle(errorType)?:""
                    val throwable = StreamException("Stream balancer config fetch error")

                    trackError(title, throwable, code, errorType)

                    processError(errorType, code)
                }
            }
        }
    }

    /**
     * Starts playback from the current resolver data. The player must already exist from
     * initializePlayer or restartPlayer.
     */
    private fun startPlayer(autoPlayback: Boolean) {
        // DRM info is settled first because the data source mapper takes drmInfo.
        initDrmInfo()
        mRestoring = false

        valvoroTVPlayer?.onVideoResolutionChangedListener(object : VideoPlayer.OnVideoResolutionChangedListener {
            override fun onVideoResolutionChanged(videoWidth: Int, videoHeight: Int) {
                mValvoroTVPlayerListener.onVideoResolutionChanged(videoWidth, videoHeight)
            }
        })
        // An exhausted URL queue becomes the LS error. A null resolver or null data throws
        // IllegalArgumentException out of this method.
        val sourceInfo = try {
            liveStreamInfoResolver?.actualStreamData ?: throw IllegalArgumentException("No stream data")
        } catch (e: EmptyUrlsQueueException) {
            processError(ErrorId.LS, null)
            return
        }

        val playerDataSource = PlayerDataSourceMapper.mapDataToLivePlayerDataSource(
                sourceInfo,
                drmInfo,
                playerConfiguration,
                autoPlayback,
                geoInfo,
                orbitDependentlyDataSource,
                secondaryApiErrorListener,
                needToShowPreRoll)

        this.playerDataSource = playerDataSource

        // Applies the quality saved in shared preferences before start, when a context is
        // available.
        context?.let { valvoroTVPlayer?.setSelectedQuality(QualityUtils.getFromSharedPreferences(it)) }
        valvoroTVPlayer?.start(playerDataSource, isHiddenState, valvoroStatisticTracker, epgProvider)

        runInMainThread {
            mValvoroTVPlayerListener.onInitValvoroTVPlayer(valvoroTVPlayer)
        }

        // The welcome logo and progress bars are hidden as soon as start has been called.
        hideValvoroWelcomeMessage()
    }

    /**
     * Replaces the player with a new one. If retry asked for fresh data, the orbit lookup runs
     * again; otherwise the cached stream data is reused through startPlayer.
     */
    internal fun restartPlayer(autoPlayback: Boolean = !mRestoring) {
        Loggi.d(TAG, "restartPlayer")
        valvoroTVPlayer?.stop()
        showProgressbar()
        // The tracker is released here but kept in the field; initValvoroTracker is what replaces
        // it.
        valvoroStatisticTracker?.releaseTracker()
        valvoroTVPlayer = createPlayer()
        valvoroTVPlayer?.setDisplay(simpleExoPlayerView ?: return)

        if (isNeedToGetNewLiveStreamInfo) {
            isNeedToGetNewLiveStreamInfo = false
            currentOrbitInfoProvider = OrbitInfoProvider(retrofit, playerConfiguration, streamDataReceiver, secondaryApiErrorListener)
            currentOrbitInfoProvider!!.setUpCurrentOrbit()
        } else {
            startPlayer(autoPlayback)
        }
    }

    private fun releasePlayer() {
        valvoroTVPlayer?.stop()
        valvoroTVPlayer = null
    }

    private fun releaseTimeCountersResolver() {
        timeCountsResolver?.release()
        timeCountsResolver = null
    }

    private fun releaseEpgProvider() {
        epgProvider?.releaseEpgProvider()
        epgProvider = null
    }

    /**
     * Maps the error to a player error code and message, then notifies the client listener and the
     * error handler on the main thread. The message is "Proxy type BLOCK" only for PTB.
     */
    private fun processError(errorType: ErrorId, errorCode: String?) {
        val error = extractErrorCode(errorType)
        val message = if (errorType == ErrorId.PTB) "Proxy type BLOCK" else "Live Stream Info ErrorType"

        runInMainThread {
            mValvoroTVPlayerListener.onErrorValvoroTVPlayer(message, error)
            valvoroTVPlayerErrorHandler.handleError(errorType, errorCode)
        }
    }

    /**
     * For example, API0NW maps to REMOTE_CONFIG, API1UN to NETWORK, and LS or null to LIVE_STREAM.
     */
    private fun extractErrorCode(errorId: ErrorId?): VideoPlayer.ErrorCode {
        return when (errorId) {
            ErrorId.API0DE, ErrorId.API0NW -> VideoPlayer.ErrorCode.REMOTE_CONFIG
            ErrorId.API1NW, ErrorId.API1UN, ErrorId.PTB -> VideoPlayer.ErrorCode.NETWORK
            else -> VideoPlayer.ErrorCode.LIVE_STREAM
        }
    }

    /**
     * When the configuration is complete, it restarts the player with freshly fetched stream data.
     * While the configuration is still loading, it reloads the remote config from the current or
     * arguments URL; other states do nothing.
     */
    fun retry() {
        when (playerConfiguration.configurationState) {
            PlayerConfiguration.ConfigurationState.COMPLETE -> {
                isNeedToGetNewLiveStreamInfo = true

                // These steps, including showing the large progress bar, run only when a player
                // exists.
                valvoroTVPlayer?.apply {
                    stopAdIfNeed()
                    cancel()
                    largeProgressBar.visibility = View.VISIBLE
                }

                // The buffering watchdog is re-armed only when the configuration sets a timeout.
                playerConfiguration.errorIfNoFirstPlayOrAdAfterMsec?.let {
                    setupBufferingTimeoutChecker(it)
                }

                restartPlayer()
            }
            PlayerConfiguration.ConfigurationState.IN_PROGRESS -> {
                coroutineScope.launch {
                    val configUrl = currentConfigUrl ?: getConfigFromArgs()
                    reInitializePlayerFromRemoteConfig(configUrl)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Stops ads, cancels and stops the current player before loading the config again, so the old
     * player does not keep playing during the reload.
     */
    private suspend fun reInitializePlayerFromRemoteConfig(rawRemoteConfigUrl: String?) {
        valvoroTVPlayer?.stopAdIfNeed()
        valvoroTVPlayer?.cancel()
        valvoroTVPlayer?.stop()
        initializePlayerFromRemoteConfig(rawRemoteConfigUrl)
    }

    /**
     * Needs an attached activity and a player. The OK listener receives the player so that it can
     * apply the chosen quality.
     */
    internal fun showQualitySelectDialog() {
        if (activity == null) return
        val player = valvoroTVPlayer ?: return
        val availableVideoProperties = player.mVideoPlayer.availableVideoProperties
        context?.let {
            showDialogSafely(SelectQualityDialogBuilder(it, availableVideoProperties)
                    .setSelectedQuality(player.quality)
                    .setOnClickOkButton(QualityOkClickListener(player, this@ValvoroTVPlayerFragment))
                    .setOnClickCancelButton(QualityCancelClickListener)
                    .build())
        }
    }

    /**
     * Drops the player before reporting, so the error dialog is shown with no player behind it.
     */
    internal fun removePlayerAndShowError(errorCode: String?) {
        valvoroTVPlayer?.stop()
        valvoroTVPlayer = null

        processError(ErrorId.LS, errorCode)
    }

    /**
     * drmInfo is reset to null when the stream does not need DRM, so an earlier value is not
     * carried into a new data source.
     */
    private fun initDrmInfo() {
        if (liveStreamInfoResolver?.isNeedDrmInfo == true) {
            generateDrmInfo()
        } else {
            drmInfo = null
        }
    }

    private fun initAdContainer(fragmentView: View) {
        playerContainer = fragmentView.findViewById(R.id.ad_container)
        playerContainer.setBackgroundColor(playerConfiguration.backgroundColor)
        tvisContainer = fragmentView.findViewById(R.id.tvis_container)
    }

    /**
     * Returns null when the fragment has no activity.
     */
    internal fun finishActivityIfExist(): Unit? {
        return activity?.finish()
    }

    /**
     * Aborts whichever provider request is still running and drops both references.
     */
    private fun cancelActiveCalls() {
        cancelActiveLiveStreamInfoProviderCall()
        cancelActiveOrbitInfoProviderCall()
    }

    private fun cancelActiveLiveStreamInfoProviderCall() {
        currentLiveStreamInfoProvider?.cancelActiveCall()
        currentLiveStreamInfoProvider = null
    }

    private fun cancelActiveOrbitInfoProviderCall() {
        currentOrbitInfoProvider?.cancelActiveCall()
        currentOrbitInfoProvider = null
    }

    internal fun clearTracker() {
        valvoroStatisticTracker?.releaseTracker()
        valvoroStatisticTracker = null
    }

    /**
     * Forwards a main content error to the tracker; without a tracker nothing is recorded.
     */
    private fun trackError(errorMessage: String,
                           error: Throwable,
                           errorCode: String,
                           errorType: ErrorId?) {
        valvoroStatisticTracker?.mainContentError(errorMessage, error, errorCode, errorType)
    }

    /**
     * The small progress bar under the logo follows isProgressBarVisible; the large bar is always
     * hidden while the logo is shown.
     */
    private fun showValvoroLogo() {
        valvoroLogo.visibility = View.VISIBLE
        if (playerConfiguration.isProgressBarVisible) {
            logoProgressBar.visibility = View.VISIBLE
        } else {
            logoProgressBar.visibility = View.GONE
        }
        largeProgressBar.visibility = View.GONE
    }

    /**
     * The large progress bar appears only when progress bars are enabled in the configuration.
     */
    private fun showProgressbar() {
        if (playerConfiguration.isProgressBarVisible) {
            largeProgressBar.visibility = View.VISIBLE
        } else {
            largeProgressBar.visibility = View.GONE
        }
    }

    private fun hideValvoroLogo() {
        valvoroLogo.visibility = View.GONE
        logoProgressBar.visibility = View.GONE

        showProgressbar()
    }

    internal fun hideValvoroWelcomeMessage() {
        valvoroLogo.visibility = View.GONE
        logoProgressBar.visibility = View.GONE
        largeProgressBar.visibility = View.GONE
    }

    internal fun hideWelcomeProgressBar() {
        logoProgressBar.visibility = View.GONE
        largeProgressBar.visibility = View.GONE
    }

    internal fun showDefaultBlackoutMessage() {
        defaultBlackoutMessage.visibility = View.VISIBLE
    }

    internal fun hideDefaultBlackoutMessage() {
        defaultBlackoutMessage.visibility = View.INVISIBLE
    }

    /**
     * Makes the cast_layout overlay inside the player container visible while streaming to a cast
     * device; showViewsAfterChromecast hides it again.
     */
    internal fun hideViewsForChromecast() {
        val castLayout = playerContainer.findViewById<View>(R.id.cast_layout)
        castLayout?.visibility = View.VISIBLE
    }

    internal fun showViewsAfterChromecast() {
        val castLayout = playerContainer.findViewById<View>(R.id.cast_layout)
        castLayout?.visibility = View.GONE
    }

    /**
     * Starts cast device discovery over Wi-Fi. When Wi-Fi is off, any cast session is ended and
     * local playback resumes; when Wi-Fi is on but not connected, it retries every 2 s.
     */
    @Suppress("CognitiveComplexMethod", "LongMethod")
    internal suspend fun startCastDiscovery(cafSender: CafSender?) {
        if (cafSender != null) {
            // The held lock is released before a new one is taken below.
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }

            val wm = context?.applicationContext
                    ?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val connManager = context?.applicationContext
                    ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val networkInfo = connManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

            // With Wi-Fi off or unavailable, an active cast stream is ended: the local views come
            // back and the player restarts with auto-play before the cast service stops. Listeners
            // are always told that streaming stopped and casting is unavailable.
            if (wm == null || !wm.isWifiEnabled) {
                if (chromeCastService?.isStreaming == true) {
                    showViewsAfterChromecast()
                    restartPlayer(true)

                    chromeCastService?.stop()
                }
                chromeCastStreamListener.onStreamStop()
                chromeCastIsAvailableListener.onChromeCastIsAvailableListener(false)
                return
            }

            if (networkInfo != null && networkInfo.isConnected) {
                // Discovery is abandoned without retry when no device IP can be read.
                val ipAddress = NetworkUtils.getDeviceIpAddress(wm) ?: return
                // A reference-counted multicast lock is taken because Android filters multicast
                // packets, which discovery needs, unless such a lock is held.
                multicastLock = wm.createMulticastLock(ValvoroTVPlayerFragment::class.java.name)
                multicastLock?.setReferenceCounted(true)
                multicastLock?.acquire()
                // Any previous service is stopped before the new one is stored, so only one
                // discovery runs.
                chromeCastService?.stop()
                val service = ChromeCastService(cafSender)
                service.startDiscovery(ipAddress)
                // Availability is recomputed on every change of the device list from the player
                // state and the current service.
                service.onDeviceListChanged { devices: List<ChromeCast> ->
                    chromeCastIsAvailableListener.onChromeCastIsAvailableListener(isStateCorrectForChromeCast() && chromeCastService?.isAvailableDevices() == true)
                }
                chromeCastService = service
            } else {
                // Recursive retry every CAF_RESTART_TIMEOUT ms until Wi-Fi connects or is turned
                // off; cancelling the job ends it at the delay.
                delay(CAF_RESTART_TIMEOUT)
                startCastDiscovery(cafSender)
            }
        }
    }

    /**
     * Lists the discovered devices in a dialog and starts streaming to the one the user picks.
     */
    @Suppress("ComplexMethod")
    fun showAvailableChromeCastDevicesDialog() {
        val localService = chromeCastService ?: return
        val devices = localService.getDevices()
        val cafDevices: MutableList<ChromeCastDeviceViewModel> = ArrayList()
        devices?.forEach { chromeCast ->
            cafDevices.add(ChromeCastDeviceViewModel(chromeCast.name, chromeCast.title, chromeCast.address))
        }
        context?.let {
            showDialogSafely(SelectCafDeviceDialogBuilder(it)
                    .setDevices(ArrayList(cafDevices))
                    .setOnItemSelect { deviceViewModel: ChromeCastDeviceViewModel ->
                        val localChromeCastService = chromeCastService ?: return@setOnItemSelect
                        // The choice is matched by name, address and title against the device list
                        // at click time. Each device that matches all three is asked to start the
                        // stream.
                        val localDevices = localChromeCastService.getDevices()
                        for (chromeCast in localDevices) {
                            if (chromeCast.name == deviceViewModel.name
                                    && chromeCast.address == deviceViewModel.address
                                    && chromeCast.title == deviceViewModel.title) {
                                localChromeCastService.startStream(
                                        chromeCast,
                                        StreamStartedCallback(this@ValvoroTVPlayerFragment),
                                        StreamFailedCallback(this@ValvoroTVPlayerFragment)
                                )
                            }
                        }
                    }
                    .build())
        }
    }

    /**
     * Stored for future players and applied to the current one.
     */
    fun setAdEventsListener(adEventsListener: AdEventsListener) {
        this.adEventsListener = adEventsListener
        valvoroTVPlayer?.setAdEventsListener(adEventsListener)
    }

    fun setAdClickListener(adClickListener: AdClickListener?) {
        this.adClickListener = adClickListener ?: defaultAdClickListener
    }

    /**
     * Tears down in order: EPG, pending API calls, tracker, player and time counters, then the
     * cast service and each job, and finally the scope itself.
     */
    fun release() {
        releaseEpgProvider()
        cancelActiveCalls()
        clearTracker()
        releasePlayer()
        releaseTimeCountersResolver()
        chromeCastService?.stop()
        cafScannerJob?.cancel()
        bufferingTimeoutCheckerJob?.cancel()
        fullscreenCheckerJob?.cancel()
        reserveFlagCheckerJob?.cancel()
        beforeForceCappingCheckJob?.cancel()
        forceCappingCheckerJob?.cancel()
        coroutineScope.cancel()
    }

    /**
     * A null overlay is ignored and the previous producer is kept; otherwise the producer returns
     * this same overlay instance each time.
     */
    fun setVastViewOverlayProducer(vastViewOverlay: VastViewOverlay?) {
        if (vastViewOverlay == null) return
        this.vastViewOverlayProducer = { vastViewOverlay }
    }

    fun setVastViewOverlayProducer(vastViewOverlayProducer: () -> VastViewOverlay) {
        this.vastViewOverlayProducer = vastViewOverlayProducer
    }

    fun setDialogButtonListener(dialogButtonListener: DialogButtonListener?) {
        this.dialogButtonListener = dialogButtonListener
    }

    /**
     * Null falls back to the Empty listener; the value is stored for future players and pushed to
     * the current one.
     */
    fun setBufferingPlayerListener(bufferingPlayerListener: BufferingPlayerListener?) {
        this.bufferingPlayerListener = bufferingPlayerListener ?: BufferingPlayerListener.Empty
        valvoroTVPlayer?.setBufferingPlayerListener(this.bufferingPlayerListener)
    }

    fun setOnFetchAvailableQualityListener(onFetchAvailableQualitiesListener: VideoPlayer.OnFetchAvailableQualitiesListener?) {
        this.fetchAvailableQualitiesListener = onFetchAvailableQualitiesListener ?: VideoPlayer.OnFetchAvailableQualitiesListener.Empty
        valvoroTVPlayer?.setOnFetchAvailableQualitiesListener(onFetchAvailableQualitiesListener)
    }

    fun setOnSubtitlesAvailableListener(onSubtitlesAvailableListener: VideoPlayer.OnSubtitlesAvailableListener) {
        this.onSubtitlesAvailableListener = onSubtitlesAvailableListener
        valvoroTVPlayer?.setOnSubtitlesAvailableListener(onSubtitlesAvailableListener)
    }

    fun setPlayerStateListener(playerStateListener: VideoPlayer.OnStateChangedListener) {
        this.playerStateListener = playerStateListener
        valvoroTVPlayer?.setOnStateChangedListener(playerStateListener)
    }

    fun setChromeCastIsAvailableListener(chromeCastIsAvailableListener: ChromeCastIsAvailableListener?) {
        this.chromeCastIsAvailableListener = chromeCastIsAvailableListener ?: ChromeCastIsAvailableListener.Empty
    }

    fun setChromeCastStreamListener(chromeCastStreamListener: ChromeCastStreamListener?) {
        this.chromeCastStreamListener = chromeCastStreamListener ?: ChromeCastStreamListener.Empty
    }

    fun setValvoroTVPlayerErrorHandler(valvoroTVPlayerErrorHandler: ValvoroTVPlayerErrorHandler?) {
        this.valvoroTVPlayerErrorHandler = valvoroTVPlayerErrorHandler ?: valvoroTVPlayerErrorHandlerDefault
    }

    fun setEpgListener(epgListener: EpgListener?) {
        this.epgListener = epgListener ?: EpgListener.Empty
    }

    /**
     * Returns the EPG provider's current program, or an empty program converted to ClientProgram
     * when there is no provider.
     */
    fun getCurrentClientProgram(): ClientProgram {
        epgProvider?.let {
            it.getCurrentClientProgram().let { currentClientProgram ->
                return currentClientProgram
            }
        }
        return Program.emptyProgram().toClientProgram()
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    fun setCloseActivityOnRelease(closeOnRelease: Boolean) {
    }

    companion object {
        private val TAG = ValvoroTVPlayerFragment::class.java.simpleName
        /**
         * Milliseconds between cast discovery retries while Wi-Fi is enabled but not connected.
         */
        private const val CAF_RESTART_TIMEOUT: Long = 2000

        /**
         * Fullscreen share is rechecked every 5 s; reserve config URLs are rechecked every 60 s.
         */
        private const val FULLSCREEN_CHECK_TIMEOUT: Long = 5000
        private const val RESERVE_FLAG_REQUEST_TIMEOUT: Long = 60000
        private const val STATE_PRE_ROLL_COMPLETED = "pre_roll_completed"
        private const val STATE_MAIN_VIDEO_PLAYBACK_COMPLETED = "main_video_playback_completed"
        private const val RECEIVER_TAG = "RECEIVER_WIFI"
        /**
         * Share of the screen area at or above which the view counts as fullscreen; see
         * setupFullscreenChecker.
         */
        private const val FULLSCREEN_RATIO = 0.9f

        /**
         * The bundle becomes the fragment arguments, which onCreate and later steps read for the
         * configuration, the config URL and the software ad render flag.
         */
        @JvmStatic
        fun createNewInstance(bundle: Bundle?): ValvoroTVPlayerFragment {
            val playerFragment = ValvoroTVPlayerFragment()
            playerFragment.arguments = bundle
            return playerFragment
        }
    }
}
