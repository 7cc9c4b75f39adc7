/*
 * Drives the splash screen. On the first view attach it fetches the channel list and settings. On
 * an io thread it then sets up the ad library, stores the full-screen ad preferences, creates the
 * stats client and preloads the logos. Back on the main thread it either opens the main screen or,
 * when the server reports a newer version, keeps the response and shows an update dialog. The
 * dialog's buttons then call provideUpdateClick, which downloads the APK and hands it to the view,
 * or provideSkipUpdateClick. All view output goes through getViewState().
 */
package tv.federal.ui.splash.presenters;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import moxy.InjectViewState;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.federal.BaseApplication;
import tv.federal.data.models.AppVersion;
import tv.federal.data.models.FirstAd;
import tv.federal.data.responses.Channels;
import tv.federal.di.services.ApiService;
import tv.federal.di.services.IDownloadProgressCallback;
import tv.federal.di.services.exceptions.ApiException;
import tv.federal.domain.entities.AdsType;
import tv.federal.domain.entities.IChannel;
import tv.federal.online.R;
import tv.federal.ui.base.presenters.BasePresenter;
import tv.federal.ui.splash.views.SplashView;
import tv.federal.utils.AdUtils;
import tv.federal.utils.ParamsEncoder;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

@InjectViewState
public class SplashPresenter extends BasePresenter<SplashView> implements IDownloadProgressCallback {
    /**
     * Retrofit on Android delivers enqueue callbacks on the main thread, so the APK file copy is
     * moved onto this single thread, which also runs repeated downloads one after another.
     */
    private final Executor bgExecutor = Executors.newSingleThreadExecutor();
    /**
     * The channel to open on the main screen, or -1 when the constructor text is null or not a
     * number.
     */
    private int channelId;
    /**
     * Set only when the update dialog is shown, so the skip and update clicks can reuse the
     * response; it stays null when the main screen opens directly.
     */
    private Channels channels;

    /**
     * Filled by the injection in the constructor; this presenter adds itself so that
     * downloadUpdate receives progress reports.
     */
    @Inject
    HashSet<IDownloadProgressCallback> downloadProgressCallbacks;

    /**
     * Example: "12" gives channel 12, while "abc" or null makes parseInt throw and gives -1.
     */
    public SplashPresenter(String channelIdText) {
        try {
            this.channelId = Integer.parseInt(channelIdText);
        } catch (Exception e) {
            this.channelId = -1;
        }

        // Counted each time a presenter is created, before loadChannels reads the count into the
        // request parameters.
        Utils.incrementAppLaunchNumber();
        // Injection must come before the add below, otherwise the set field is still null.
        BaseApplication.getAppComponent().inject(this);
        downloadProgressCallbacks.add(this);
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();
        // Moxy calls this once per presenter, so a recreated view gets the queued commands
        // replayed instead of a second request.
        loadChannels();
    }

    private void loadChannels() {
        // The request parameters are encoded from install time, launch count, device id and watch
        // time.
        mCoreServices.getApiService().getApi().getChannels(ApiService.local("https://channels-api.example/api/v6/android/channels"),
                ParamsEncoder.INSTANCE.encodeChannelsParams(Utils.getFirstInstallTime(BaseApplication.getAppComponent().getContext()),
                        Utils.getAppLaunchNumber(),
                        Utils.getDeviceId(),
                        Utils.getWatchTime()))
                .map(response -> {
                    // This map runs on the io scheduler before the subscriber sees the response,
                    // so the stored ad settings and the stats client already exist when
                    // goToMainScreen runs.
                    initAdsLibrary(response.getSettings().getAd().getProvider());
                    // The enum name is stored here, and goToMainScreen turns it back into a
                    // FirstAd with valueOf.
                    PreferenceUtils.edit().putString("key_first_ad", response.getSettings().getAd().getFullScreen().getFirstAd().name())
                            .putLong("key_time_to_show_ad", response.getSettings().getAd().getFullScreen().getTime())
                            .apply();
                    mCoreServices.getApiService().createStatsApiClient(response.getSettings().getStats().getGpm().getServer());

                    // Logos are only preloaded into Glide's cache; nothing waits for them to
                    // finish.
                    for (IChannel channel: response.getChannels()) {
                        Glide.with(BaseApplication.getAppComponent().getContext()).load(channel.getLogo()).preload();
                    }

                    return response;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // An update is offered only when the server asks for one and its version is
                    // strictly newer than the built-in one; in every other case the main screen
                    // opens.
                    if (response.getSettings().getUpdateSettings().getNeedUpdate()) {
                        // Example: "1.1.27" gives 1.1.27, so a server value of "1.2.0" wins on
                        // minor, while "1.1.27" is equal and does not.
                        AppVersion currentVersion = parseVersion("1.1.27");
                        AppVersion newVersion = parseVersion(response.getSettings().getUpdateSettings().getNewAppVersion());
                        if (checkNeedUpdate(currentVersion, newVersion)) {
                            // Kept for the dialog's buttons, which need the update link and the
                            // channel list.
                            this.channels = response;
                            getViewState().showUpdateDialog(response.getSettings().getUpdateSettings().getCanSkip());
                        } else {
                            goToMainScreen(response);
                        }
                    } else {
                        goToMainScreen(response);
                    }

                }, new ApiException() {
                    @Override
                    public void call(String errorMessage) {
                        // API failures arrive as a message string, which is shown unchanged.
                        getViewState().onShowError(errorMessage);
                    }
                });
    }

    private void initAdsLibrary(AdsType adsType) {
        // For any provider value other than these two cases, no ad library is initialized.
        switch (adsType) {
            case admob:
                MobileAds.initialize(BaseApplication.getAppComponent().getContext());
                break;
            case yandex:
                // The empty listener ignores the initialization-complete callback.
                com.yandex.mobile.ads.common.MobileAds.initialize(BaseApplication.getAppComponent().getContext(), () -> { });
                break;
        }
    }

    /**
     * Needs at least three dot-separated integers, and any extra parts are ignored. Any failure
     * gives 0.0.0, which is never newer than the built-in version; for example "2.0" fails on
     * index 2.
     */
    private AppVersion parseVersion(String version) {
        try {
            String[] versionNumbers = version.split("\\.");
            return new AppVersion(Integer.parseInt(versionNumbers[0]), Integer.parseInt(versionNumbers[1]), Integer.parseInt(versionNumbers[2]));
        } catch (Exception e) {
            return new AppVersion(0, 0, 0);
        }
    }

    /**
     * Compares major, then minor, then patch, and returns false for equal versions. Example:
     * checked against 1.1.27, the version 1.2.0 is newer by minor and 1.0.99 is not newer.
     */
    private boolean checkNeedUpdate(AppVersion currentVersion, AppVersion newVersion) {
        return newVersion.getMajor() > currentVersion.getMajor()
                || (newVersion.getMajor() == currentVersion.getMajor() && newVersion.getMinor() > currentVersion.getMinor())
                || (newVersion.getMajor() == currentVersion.getMajor() && newVersion.getMinor() == currentVersion.getMinor() && newVersion.getPatch() > currentVersion.getPatch());
    }

    /**
     * Only valid after showUpdateDialog, because it reads the stored channels response; the
     * context provides the external cache directory.
     */
    public void provideUpdateClick(Context context) {
        getViewState().setShowProgressDialog(true);
        // Raw Call and Callback types are used here, so the body is cast to ResponseBody below.
        mCoreServices.getApiService().getFilesApi().downloadFile(channels.getSettings().getUpdateSettings().getLinkApp()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The copy runs on bgExecutor, so the view commands below are issued from that
                // thread.
                bgExecutor.execute(() -> {
                    FileOutputStream out = null;
                    InputStream in = null;

                    try {
                        // A failed download has no body: it is reported like a connection error.
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        byte[] buff = new byte[1024];
                        int read;

                        // The file name is fixed, so any earlier download is deleted and replaced.
                        File newApkFile = new File(context.getExternalCacheDir().getPath(), "new_version.apk");
                        if (newApkFile.exists()) {
                            newApkFile.delete();
                        }
                        newApkFile.createNewFile();
                        out = new FileOutputStream(newApkFile);
                        in = ((ResponseBody)response.body()).source().inputStream();

                        // Copies in 1 KB chunks until read reports the end of the stream.
                        while ((read = in.read(buff)) > 0) {
                            out.write(buff, 0, read);
                        }

                        // Reached only after the whole body has been written.
                        getViewState().openApk(newApkFile);
                    } catch (IOException e) {
                        getViewState().setShowProgressDialog(false);
                        getViewState().onShowError(R.string.error_server_connection);
                    } finally {
                        // Both streams are closed in finally, so a failed copy releases them too;
                        // errors from close are ignored.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                        // Hides the progress dialog on every outcome, including success.
                        getViewState().setShowProgressDialog(false);
                    }
                });
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // The request failed before any response arrived.
                getViewState().setShowProgressDialog(false);
                getViewState().onShowError(R.string.error_server_connection);
            }
        });
    }

    /**
     * Does nothing unless an update dialog response was stored.
     */
    public void provideSkipUpdateClick() {
        if (channels != null) {
            goToMainScreen(channels);
        }
    }

    private void goToMainScreen(Channels response) {
        // A missing preference defaults to AFTER_CHANNEL, so the ad follows the splash only when
        // the server sent AFTER_SPLASH.
        boolean showFirstAd = FirstAd.valueOf(PreferenceUtils.getPref().getString("key_first_ad", FirstAd.AFTER_CHANNEL.name())) == FirstAd.AFTER_SPLASH;

        getViewState().onOpenMainScreen(response, channelId, showFirstAd);

        // Ad settings are released only after the main screen command has been issued with the ad
        // flag set.
        if (showFirstAd) {
            AdUtils.releaseAdSettings();
        }
    }

    @Override
    public void downloadUpdate(int percent) {
        getViewState().setDownloadProgress(percent);
    }
}
