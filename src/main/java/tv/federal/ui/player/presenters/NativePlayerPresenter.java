/*
 * Runs a native ExoPlayer channel screen. It builds the player with one shared IMA ads loader and
 * prepares the channel stream, wrapping it in a preroll ad configuration when the first-channel ad
 * applies. It then follows the screen lifecycle: resume starts playback, the 30-second stats loop
 * and the 30-second program poll, and pause stops the player, sends one last stats report and
 * disposes the polls. A player error sets `stopped` and picks a recovery: a 404 moves to the next
 * source or polls the URL until it answers 200, and a 403 reloads the channel list to get a fresh
 * stream. Each stats report reads the stream playlist and its chunk list to find the program
 * date-time, then sends a tick built from the channel's Gpm data.
 */
package tv.federal.ui.player.presenters;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import moxy.InjectViewState;

import tv.federal.BaseApplication;
import tv.federal.ads.FirstChannelAdsManager;
import tv.federal.data.models.ChannelModel;
import tv.federal.data.models.StreamQuality;
import tv.federal.data.responses.Adfox;
import tv.federal.data.responses.IChannelSource;
import tv.federal.data.responses.NativeSource;
import tv.federal.data.responses.Stats;
import tv.federal.di.services.ApiService;
import tv.federal.di.services.exceptions.ApiException;
import tv.federal.domain.entities.IChannel;
import tv.federal.ui.base.presenters.BasePlayerPresenter;
import tv.federal.ui.player.models.ProgramModel;
import tv.federal.ui.player.views.NativePlayerView;
import tv.federal.utils.ParamsEncoder;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

@InjectViewState
public class NativePlayerPresenter extends BasePlayerPresenter<NativePlayerView> {

	/**
	 * Gpm entry whose id matches the channel, or null; null turns off both sendStats and
	 * runSendingStatsTask, and tickCounter is the only reader.
	 */
	private final Stats.Gpm.Data statsData;
	/**
	 * Entry matched by channel id in the constructor; null makes sendAdfoxTick return without a
	 * request.
	 */
	private final Adfox.DataItem adfoxData;

	/**
	 * Replaced by runUpdateStreamTask after a 403, so the lambdas read this field each time
	 * instead of capturing the first model.
	 */
	private ChannelModel channel;
	/**
	 * Read once, in createExoPlayer, as the ad view provider of the media source factory.
	 */
	private StyledPlayerView playerView;
	private ExoPlayer exoPlayer;
	private final ImaAdsLoader adsLoader;
	/**
	 * When true, a 404 error asks the view to switch sources instead of polling the stream.
	 */
	private final boolean hasMoreSources;
	/**
	 * Limits sendAdfoxTick to the first resume of this presenter instance.
	 */
	private boolean isFirstResumed = true;
	/**
	 * Set by a pause click or any player error; while it is true, resume neither restarts playback
	 * nor restarts the stats loop.
	 */
	private boolean stopped = false;
	/**
	 * Every write and dispose of this loop happens under sendStatsTaskLock, so the
	 * check-and-dispose in one path cannot interleave with a replacement in another.
	 */
	private volatile Disposable sendStatsTask;
	private final Object sendStatsTaskLock = new Object();
	private Disposable updateProgramTask;
	private Disposable checkStreamAvailableTask;
	private boolean isMuted = false;

	/**
	 * Parses the program date-time tag; the constructor sets the zone to UTC because the pattern
	 * reads the trailing Z only as literal text.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
	/**
	 * Filled by startMidRoll; runMidrollIfExists takes one URI for each completed or skipped ad.
	 */
	private final Queue<Uri> midrollUris = new ArrayDeque<>();
	private final FirstChannelAdsManager firstChannelAdsManager;
	private final boolean showFirstChannelAd;

	/**
	 * Stats and ad-tick entries are looked up by channel id once, here; a channel absent from
	 * either list leaves that field null.
	 */
	public NativePlayerPresenter(IChannel channel, NativeSource source, Stats stats, boolean hasMoreSources,
	                             boolean showFirstChannelAd, String preRollTag, List<String> midRollTags) {
		super(channel.getId(), channel.getName());
		this.channel = new ChannelModel(channel, source);
		this.statsData = findChannelGpmData(stats.getGpm().getData(), channel);
		this.adfoxData = findChannelAdfoxData(stats.getAdfox().getItems(), channel);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.hasMoreSources = hasMoreSources;
		this.showFirstChannelAd = showFirstChannelAd;
		firstChannelAdsManager = new FirstChannelAdsManager(preRollTag, midRollTags);
		// When an ad finishes, play the next queued midroll, if any
		final AdEvent.AdEventListener adEventListener = adEvent -> {
			if (adEvent.getType() == AdEvent.AdEventType.COMPLETED ||
					adEvent.getType() == AdEvent.AdEventType.SKIPPED) {
				runMidrollIfExists(this.channel.getStream());
			}
		};
		// One ads loader serves the presenter's whole lifetime; startMidRoll re-binds it to the
		// player instead of building a new one.
		adsLoader = new ImaAdsLoader.Builder(BaseApplication.getAppComponent().getContext())
				.setAdEventListener(adEventListener)
				.build();
	}

	@Override
	protected void onFirstViewAttach() {
		super.onFirstViewAttach();
		if (!channel.hasAnyStream()) {
			getViewState().closeChannel();
			return;
		}
		getViewState().onShowQualitySettings(channel.isShowQualitySettings());
		getViewState().onSetScale(getScale(channel.getId()));

		if (channel.getStartAsValvoro()) {
			getViewState().showValvoroLogo();
		}

		getViewState().showNextSourceButton(hasMoreSources);
		if (hasMoreSources && !PreferenceUtils.getPref().getBoolean("key_is_shown_next_source_tooltip", false)) {
			PreferenceUtils.edit().putBoolean("key_is_shown_next_source_tooltip", true).apply();
			getViewState().setShowNextSourceTooltip(true);
		}
		createExoPlayer();
		prepareExoPlayer(channel.getStream());
	}

	@Override
	public void attachView(NativePlayerView view) {
		super.attachView(view);
		getViewState().onAttachPlayerToView(exoPlayer);
	}

	@Override
	public void provideScreenResumed() {
		super.provideScreenResumed();

		getViewState().setMute(isMuted);

		if (!stopped) {
			exoPlayer.setPlayWhenReady(true);
			runSendingStatsTask();
		}
		runProgramUpdateTask(channel.getId());

		if (isFirstResumed) {
			isFirstResumed = false;
			sendAdfoxTick(adfoxData);
		}
	}

	@Override
	public void provideScreenPaused() {
		super.provideScreenPaused();
		getViewState().setShowNextSourceTooltip(false);
		stopPlayer();
		if (updateProgramTask != null && !updateProgramTask.isDisposed()) {
			updateProgramTask.dispose();
		}

		if (checkStreamAvailableTask != null && !checkStreamAvailableTask.isDisposed()) {
			checkStreamAvailableTask.dispose();
		}
	}

	public void stopPlayer() {
		// The stats task ends first: a player stopped by an error still runs it.
		synchronized (sendStatsTaskLock) {
			if (sendStatsTask != null && !sendStatsTask.isDisposed()) {
				sendStatsTask.dispose();
			}
		}
		// When the player is already stopped, only the loop is ended; otherwise it pauses and
		// sends one final report.
		if (stopped) return;
		pausePlayer();
		sendStats();
	}

	/**
	 * Builds the HTTP data source with a fixed user agent, then the media source factory and the
	 * player, and binds the shared loader to the player. The factory returns the same adsLoader
	 * for every ads configuration, so prerolls and midrolls all run through it.
	 */
	private void createExoPlayer() {
		DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
				.setUserAgent(Util.getUserAgent(BaseApplication.getAppComponent().getContext(),
						"appName"));
		DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(
				new DefaultDataSource.Factory(BaseApplication.getAppComponent().getContext(),
						dataSourceFactory))
				.setAdsLoaderProvider(adsConfiguration -> adsLoader)
				.setAdViewProvider(playerView);
		exoPlayer = new ExoPlayer.Builder(BaseApplication.getAppComponent().getContext())
				.setMediaSourceFactory(mediaSourceFactory)
				.build();
		adsLoader.setPlayer(exoPlayer);
		exoPlayer.addListener(new Player.Listener() {
			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {
				Player.Listener.super.onTimelineChanged(timeline, reason);
				// Tags are inspected only while the first-channel ad applies and only when the
				// source itself updated, as happens when the HLS playlist reloads.
				if (!needShowFirstChannelAd()) return;
				if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
					Object manifest = exoPlayer.getCurrentManifest();
					if (manifest instanceof HlsManifest) {
						try {
							// Errors are recorded rather than thrown, so one bad playlist does not
							// break the listener for later updates.
							checkMidRollAd(((HlsManifest) manifest).mediaPlaylist.tags);
						} catch (Exception e) {
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
				}
			}

			@Override
			public void onPlaybackStateChanged(int playbackState) {
				// Buffering is reported to analytics with the channel name; the view receives
				// every state.
				if (playbackState == Player.STATE_BUFFERING) {
					Bundle bundle = new Bundle();
					bundle.putString("channel", channelName);
					firebaseAnalytics.logEvent("buffering", bundle);
				}
				getViewState().updateBuffering(playbackState);
			}

			@Override
			public void onPlayerError(PlaybackException error) {
				// Marking the player stopped keeps resume from calling play on a failed player;
				// each recovery path below clears the flag when it restarts playback.
				stopped = true;
				Throwable cause = error.getCause();
				if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
					int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
					// With no other source to try, the stream URL is polled until it returns 200.
					if (code == 404) {
						if (hasMoreSources) {
							getViewState().onNextSource();
						} else {
							runCheckStreamAvailableTask(channel.getStream());
						}
					} else if (code == 403) {
						runUpdateStreamTask();
					} else {
						FirebaseCrashlytics.getInstance().recordException(cause);
					}
				} else if (cause instanceof HttpDataSource.HttpDataSourceException) {
					String message = cause.getMessage();
					Log.w("NativePlayerPresenter", message, cause);
				} else {
					FirebaseCrashlytics.getInstance().recordException(cause);
				}
			}
		});
		getViewState().setChannelLogo(channel.getLogo());
	}

	// A SCTE35-OUT cue placed before the first segment marks the start of an ad break
	private void checkMidRollAd(final List<String> tagList) {
		// Trace: for the tags [#EXTM3U, ...SCTE35-OUT..., #EXTINF:6] the indexes are 1 and 2, so a
		// midroll starts. With #EXTINF at 0 and the cue at 3, nothing starts. If no #EXTINF tag
		// exists, its index stays -1 and nothing starts.
		int scteTagFirstIndex = -1;
		int extinfTagFirstIndex = -1;
		for (final String tag : tagList) {
			if (tag.contains("SCTE35-OUT")) {
				scteTagFirstIndex = tagList.indexOf(tag);
				break;
			}
		}
		if (scteTagFirstIndex >= 0) {
			for (final String tag : tagList) {
				if (tag.contains("#EXTINF")) {
					extinfTagFirstIndex = tagList.indexOf(tag);
					break;
				}
			}
			if (scteTagFirstIndex < extinfTagFirstIndex) {
				startMidRoll(channel.getStream());
			}
		}
	}

	/**
	 * Releases the shared loader and binds it to the player again before new ads are requested.
	 * The URI list is fetched on an io thread, replaces any leftover queue, and its first entry
	 * plays at once.
	 */
	private void startMidRoll(final String stream) {
		if (!needShowFirstChannelAd()) return;
		adsLoader.release();
		adsLoader.setPlayer(exoPlayer);
		disposable.add(Single.fromCallable(firstChannelAdsManager::getMidrollUris)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(uris -> {
					midrollUris.clear();
					midrollUris.addAll(uris);
					runMidrollIfExists(stream);
				}));
	}

	/**
	 * Each call takes one URI and rebuilds the item from the same stream plus that ad tag,
	 * preparing it again and starting it. An empty queue leaves the current item alone, which ends
	 * the midroll chain.
	 */
	private void runMidrollIfExists(final String stream) {
		final Uri midrollUri = midrollUris.poll();
		if (midrollUri != null) {
			final MediaItem.AdsConfiguration adsConfiguration =
					new MediaItem.AdsConfiguration.Builder(midrollUri).build();
			final MediaItem mediaItem = new MediaItem.Builder()
					.setUri(Uri.parse(stream))
					.setAdsConfiguration(adsConfiguration)
					.build();
			exoPlayer.setMediaItem(mediaItem);
			exoPlayer.prepare();
			exoPlayer.setPlayWhenReady(true);
		}
	}

	/**
	 * Sets and prepares an item for url; starting playback is left to the caller. With the
	 * first-channel ad, the item is set only after the preroll URI arrives on the main thread, so
	 * a caller's immediate setPlayWhenReady applies to whatever item is loaded at that moment.
	 */
	private void prepareExoPlayer(String url) {
		if (needShowFirstChannelAd()) {
			disposable.add(Single.fromCallable(firstChannelAdsManager::getPrerollUri)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> {
						final MediaItem.AdsConfiguration adsConfiguration =
								new MediaItem.AdsConfiguration.Builder(result).build();
						final MediaItem mediaItem = new MediaItem.Builder()
								.setUri(Uri.parse(url))
								.setAdsConfiguration(adsConfiguration)
								.build();
						exoPlayer.setMediaItem(mediaItem);
						exoPlayer.prepare();
					}));
		} else {
			final MediaItem mediaItem = new MediaItem.Builder()
					.setUri(Uri.parse(url))
					.build();
			exoPlayer.setMediaItem(mediaItem);
			exoPlayer.prepare();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (exoPlayer != null) {
			exoPlayer.release();
			exoPlayer = null;
		}
	}

	private void pausePlayer() {
		if (exoPlayer != null) {
			exoPlayer.setPlayWhenReady(false);
		}
	}

	/**
	 * The first report with no stats client fetches the channel list only to read the stats server
	 * address and build the client. It then chains into statsResponse, and later reports go
	 * straight there. Path and wmsAuthSign both come from the current channel stream URL.
	 */
	private Observable<?> sendStatsObservable() {
		Uri uri = Uri.parse(channel.getStream());
		if (mCoreServices.getApiService().getStatsApi() == null) {
			// The stats client is created lazily from the server given in the channels settings
			return mCoreServices.getApiService().getApi().getChannels(ApiService.local("https://tvapi.example/api/v6/android/channels"),
					ParamsEncoder.INSTANCE.encodeChannelsParams(Utils.getFirstInstallTime(BaseApplication.getAppComponent().getContext()),
							Utils.getAppLaunchNumber(), Utils.getDeviceId(), Utils.getWatchTime()))
					.flatMap(channels -> {
								mCoreServices.getApiService().createStatsApiClient(
										channels.getSettings().getStats().getGpm().getServer());
								return statsResponse(uri.getPath(), uri.getQueryParameter("wmsAuthSign"));
							}
					);
		} else {
			return statsResponse(uri.getPath(), uri.getQueryParameter("wmsAuthSign"));
		}
	}

	/**
	 * Chains three requests: the stream playlist, the chunk list for the session it names, and the
	 * tick built from that list's date-time. Example: path /live/playlist.m3u8 gives the chunk
	 * path /live/chunks.m3u8.
	 */
	private Observable statsResponse(final String path, final String sign) {
		return Observable.just(mCoreServices.getApiService().getStatsApi()).flatMap(api ->
				api.getChunk(path, sign).flatMap(responseBody -> {
					String[] playlist = responseBody.string().split("\\n");
					// The fourth line is taken as the variant URL that carries the nimblesessionid
					// query value, so the playlist needs at least four lines.
					String streamPath = playlist[3];
					String chunkPath = path.replace("playlist", "chunks");
					long sessionId = Long.valueOf(Uri.parse(streamPath).getQueryParameter("nimblesessionid"));
					return mCoreServices.getApiService().getStatsApi().getDates(chunkPath, sessionId, sign);
				}).flatMap(responseBody -> {
					long timestamp = getTimestamp(responseBody.string());
					// A non-positive timestamp from getTimestamp produces no tick.
					return timestamp > 0 ? tickCounter(timestamp) : null;
				})
		);
	}

	// Returns the first program date-time of the chunk list in seconds, or -1
	private long getTimestamp(String values) {
		// Only the first matching line is used. A missing line or a value sdf cannot parse gives
		// -1; otherwise the result is milliseconds divided by 1000, truncated.
		String[] chunks = values.split("\\n");
		String date = null;
		for (String item : chunks) {
			if (item.contains("#EXT-X-PROGRAM-DATE-TIME:")) {
				date = item.replace("#EXT-X-PROGRAM-DATE-TIME:", "");
				break;
			}
		}
		if (date != null) {
			try {
				return sdf.parse(date).getTime() / 1000;
			} catch (ParseException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Builds one path of key:value pairs separated by colons. fts is the stream's program time,
	 * vts is the current time in seconds and evtp is fixed at 1. The mac pair is added only when
	 * an address is found, with its own colons removed so they do not clash with the separators.
	 * The path ends with the app and tmsec parts.
	 */
	private Observable tickCounter(long timestamp) {
		StringBuilder builder = new StringBuilder();

		builder.append(ApiService.MediascopeApi.Params.catid).append(":").append(statsData.getCatid()).append(":");
		builder.append(ApiService.MediascopeApi.Params.vcid).append(":").append(statsData.getVcid()).append(":");
		builder.append(ApiService.MediascopeApi.Params.vcver).append(":").append(statsData.getVcver()).append(":");
		builder.append(ApiService.MediascopeApi.Params.fts).append(":").append(timestamp).append(":");
		builder.append(ApiService.MediascopeApi.Params.vts).append(":").append(System.currentTimeMillis() / 1000).append(":");
		builder.append(ApiService.MediascopeApi.Params.evtp).append(":").append(1).append(":");
		builder.append(ApiService.MediascopeApi.Params.dvtp).append(":").append(statsData.getDvtp()).append(":");
		builder.append(ApiService.MediascopeApi.Params.adid).append(":").append(Utils.getDeviceId()).append(":");
		builder.append(ApiService.MediascopeApi.Params.advid).append(":").append(Utils.getAdvertisingID()).append(":");
		String macAddress = Utils.getMACAddress();
		if (macAddress != null && !macAddress.isEmpty()) {
			macAddress = macAddress.replace(":", "");
			builder.append(ApiService.MediascopeApi.Params.mac).append(":").append(macAddress).append(":");
		}
		builder.append(ApiService.MediascopeApi.Params.app).append(":").append("tv.federal.online").append("**").append(statsData.getAccountName()).append("/ru/UTF-8/");
		builder.append(ApiService.MediascopeApi.Params.tmsec).append("=").append(statsData.getTmsecName()).append("/");

		return mCoreServices.getApiService().getMediascopeApi().tickCounter(builder.toString());
	}

	private void providePlayClick() {
		stopped = false;
		// A player left idle, for instance after an error, must be prepared again before play has
		// any effect.
		if (exoPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE) {
			prepareExoPlayer(channel.getStream());
		}
		exoPlayer.setPlayWhenReady(true);
		runSendingStatsTask();
	}

	/**
	 * Sends one last report before ending the loop. Unlike stopPlayer, it sets stopped, so the
	 * next resume keeps the player paused.
	 */
	private void providePauseClick() {
		stopped = true;
		exoPlayer.setPlayWhenReady(false);
		sendStats();
		synchronized (sendStatsTaskLock) {
			if (sendStatsTask != null && !sendStatsTask.isDisposed()) {
				sendStatsTask.dispose();
			}
		}
	}

	public void provideVolumeClick() {
		isMuted = !isMuted;
		// Volume is toggled between 0 and 1, and the same flag is pushed to the view here and on
		// every resume.
		exoPlayer.setVolume(isMuted ? 0f : 1f);
		getViewState().setMute(isMuted);
	}

	/**
	 * Returns the first entry whose id equals the channel id, or null.
	 */
	private Stats.Gpm.Data findChannelGpmData(List<Stats.Gpm.Data> stats, IChannel channel) {
		for (Stats.Gpm.Data stat : stats) {
			if (stat.getId() == channel.getId()) {
				return stat;
			}
		}
		return null;
	}

	private Adfox.DataItem findChannelAdfoxData(List<Adfox.DataItem> items, IChannel channel) {
		for (Adfox.DataItem item : items) {
			if (item.getChannelID() == channel.getId()) {
				return item;
			}
		}
		return null;
	}

	private void sendStats() {

		// One-shot report whose errors reach the ApiException callback and are only logged.
		if (!channel.getSendStats() || statsData == null) return;

		Observable observable = sendStatsObservable();
		observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
		}, new ApiException() {
			@Override
			public void call(String message) {
				Log.i("NativePlayerPresenter", message);
			}
		});
	}

	/**
	 * Disposes any running loop before starting a new one, so repeated resumes or play clicks keep
	 * one loop. It reports at once and then every 30 seconds. A failure resubscribes the whole
	 * interval after one second, so the next report comes one second later and the count starts
	 * again.
	 */
	private void runSendingStatsTask() {

		if (!channel.getSendStats() || statsData == null) return;

		synchronized (sendStatsTaskLock) {
			if (sendStatsTask != null && !sendStatsTask.isDisposed()) {
				sendStatsTask.dispose();
			}
			sendStatsTask = Observable.interval(0, 30, TimeUnit.SECONDS)
					.flatMap(tick -> sendStatsObservable())
					.retryWhen(throwableObservable -> throwableObservable.delay(1, TimeUnit.SECONDS))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(o -> {
					}, new ApiException() {
						@Override
						public void call(String message) {
							Log.i("NativePlayerPresenter", message);
						}
					});
		}
	}

	private void sendAdfoxTick(Adfox.DataItem adfoxDataItem) {
		// Returns without a request when no entry matched; the response is only logged.
		if (adfoxDataItem == null) return;
		if (adfoxDataItem.getChannelID() != channelID) return;

		disposable.add(mCoreServices.getApiService().getApi().sendAdfoxTick(adfoxDataItem.getUrl())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						response -> {
							Log.i("NativePlayerPresenter", "Successful adfox tick, channel: " + channelName + ", url: " + adfoxDataItem.getUrl());
						},
						t -> Log.w("NativePlayerPresenter", t.getMessage(), t)));
	}

	// Reloads the channel list to get a fresh stream address for the current channel
	private void runUpdateStreamTask() {
		// Takes the first NativeSource of the matching channel, replaces the model and restarts
		// playback and stats. With no matching channel or no native source the player stays
		// stopped, and a model without a stream closes the screen.
		disposable.add(mCoreServices.getApiService().getApi().getChannels(ApiService.local("https://tvapi.example/api/v6/android/channels"),
						ParamsEncoder.INSTANCE.encodeChannelsParams(Utils.getFirstInstallTime(BaseApplication.getAppComponent().getContext()),
								Utils.getAppLaunchNumber(), Utils.getDeviceId(), Utils.getWatchTime()))
				.map(channels -> findChannelByID(channel.getId(), channels.getChannels()))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(responseChannel -> {
					if (responseChannel != null) {
						for (IChannelSource source : responseChannel.getSources()) {
							if (source instanceof NativeSource) {
								channel = new ChannelModel(responseChannel, (NativeSource) source);
								if (!channel.hasAnyStream()) {
									getViewState().closeChannel();
									return;
								}
								prepareExoPlayer(channel.getStream());
								exoPlayer.setPlayWhenReady(true);
								stopped = false;
								runSendingStatsTask();
								break;
							}
						}
					}
				}, t -> Log.e("NativePlayerPresenter", t.getMessage(), t)));
	}

	/**
	 * Returns the first channel with the given id, or null.
	 */
	private IChannel findChannelByID(int channelID, List<? extends IChannel> channels) {
		for (IChannel channel : channels) {
			if (channel.getId() == channelID) {
				return channel;
			}
		}
		return null;
	}

	// Polls the stream every 3 seconds and restarts playback once it answers with 200
	private void runCheckStreamAvailableTask(String stream) {
		// The first probe waits 3 seconds. A failed connection throws inside map, and
		// retryWhen(errors -> errors) resubscribes at once, restarting the interval so the next
		// probe is again 3 seconds away. takeUntil completes after the first true value, which
		// doOnNext has already used to restart playback.
		if (checkStreamAvailableTask != null && !checkStreamAvailableTask.isDisposed()) {
			checkStreamAvailableTask.dispose();
		}
		checkStreamAvailableTask = Observable.interval(3, 3, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.map(tick -> {
					final URL url = new URL(stream);
					HttpURLConnection urlConnection = null;
					try {
						urlConnection = (HttpURLConnection) url.openConnection();
						int responseCode = urlConnection.getResponseCode();
						return responseCode == 200;
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}).observeOn(AndroidSchedulers.mainThread())
				.doOnNext(available -> {
					if (available) {
						prepareExoPlayer(stream);
						exoPlayer.setPlayWhenReady(true);
						stopped = false;
						runSendingStatsTask();
					}
				})
				.retryWhen(errors -> errors)
				.takeUntil(available -> available)
				.subscribe();
	}

	private void runProgramUpdateTask(long id) {
		// Fetches the program at once and then every 30 seconds, pushing a ProgramModel to the
		// view; a failure resubscribes after 3 seconds.
		updateProgramTask = Observable.interval(0, 30, TimeUnit.SECONDS)
				.flatMap(tick -> mCoreServices.getApiService().getApi().getProgram(id))
				.retryWhen(throwable -> throwable.delay(3, TimeUnit.SECONDS))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(program -> {
							ProgramModel programModel = new ProgramModel(program.getCurrent(),
									program.getNext(), program.getDuration(), program.getNextProgramStart());
							getViewState().setProgram(programModel);
						},
						throwable -> {
							if (!isNetworkException(throwable)) {
								FirebaseCrashlytics.getInstance().recordException(throwable);
							}
						});
	}

	private boolean needShowFirstChannelAd() {
		// First-channel ads need both channel id 1 and the flag passed to the constructor.
		return channel.getId() == 1 && showFirstChannelAd;
	}

	public void provideQualityClick() {
		// Does nothing when quality settings are hidden for this channel.
		if (!channel.isShowQualitySettings()) return;
		getViewState().showQualitySettings(channel.getStreamQuality());
	}

	public void provideQualityChanged(StreamQuality quality) {
		// The new quality changes the stream the model returns, so the player is prepared again
		// with it and started.
		channel.setQuality(quality);
		prepareExoPlayer(channel.getStream());
		exoPlayer.setPlayWhenReady(true);
	}

	public void providePlayPauseClick() {
		// The stopped flag alone picks the action, so after an error this button acts as play.
		if (stopped) {
			providePlayClick();
		} else {
			providePauseClick();
		}
	}

	/**
	 * createExoPlayer reads this field only once, so a view set after the player is built is not
	 * used for ads.
	 */
	public void setPlayerView(StyledPlayerView playerView) {
		this.playerView = playerView;
	}
}
