/*
 * Runs the splash screen: it shows the app version, preloads a full-screen interstitial ad and
 * carries out its presenter's requests. Those requests are opening the main screen (after the ad
 * when one is requested and loaded), offering an app update, showing download progress and
 * launching the downloaded package installer. The presenter is created from the launching intent's
 * id extra, which getPushIntent sets. The progress dialog is built once in onCreate and afterwards
 * only shown, hidden and updated, so onCreate must run before those calls.
 */
package tv.federal.ui.splash.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;

import moxy.presenter.InjectPresenter;
import moxy.presenter.ProvidePresenter;

import tv.federal.data.responses.Channels;
import tv.federal.online.R;
import tv.federal.ui.base.activities.BaseActivity;
import tv.federal.ui.main.activities.MainActivity;
import tv.federal.ui.splash.presenters.SplashPresenter;
import tv.federal.ui.splash.views.SplashView;

public class SplashActivity extends BaseActivity implements SplashView {

    @InjectPresenter
    SplashPresenter presenter;

    /**
     * Reads the id extra that getPushIntent puts on the intent; an intent without it yields null,
     * which is passed to the presenter as is.
     */
    @ProvidePresenter
    SplashPresenter provide() {
        return new SplashPresenter(getIntent().getStringExtra("id"));
    }

    private InterstitialAd interstitialAd;

    private ProgressDialog pdDownloadApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        final String appVersion = getString(R.string.activity_splash_app_version) + " 1.1.27 (49)";
        ((TextView) findViewById(R.id.tv_app_version)).setText(appVersion);

        // The load is asynchronous and the ad is stored only on success. If onOpenMainScreen runs
        // before it loads, or the load fails, the main screen opens without an ad.
        InterstitialAd.load(this, getString(R.string.admob_interstitial_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                SplashActivity.this.interstitialAd = interstitialAd;
            }
        });

        // The dialog starts hidden, with a horizontal bar from 0 to 100, and cannot be cancelled,
        // so the user cannot dismiss it while a download runs.
        pdDownloadApp = new ProgressDialog(this, android.R.style.Theme_Material_Dialog_Alert);
        pdDownloadApp.setIndeterminate(false);
        pdDownloadApp.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdDownloadApp.setCancelable(false);
        pdDownloadApp.setCanceledOnTouchOutside(false);
        pdDownloadApp.setMessage(getString(R.string.activity_splash_downloading_update));
        pdDownloadApp.setMax(100);
        pdDownloadApp.create();
    }

    /***
     * Открываем главное активити, проверяем, нужно ли открывать рекламу
     */
    @Override
    public void onOpenMainScreen(final Channels channels, final int channelId, final boolean showAd) {
        if (showAd && interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The main screen is opened both when the ad is closed and when it fails to
                    // show, so either outcome of the ad attempt leads on to the main screen.
                    startActivity(MainActivity.getStartIntent(SplashActivity.this, channels, channelId));
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    startActivity(MainActivity.getStartIntent(SplashActivity.this, channels, channelId));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the reference once the ad is on screen means a later
                    // onOpenMainScreen call goes straight to the main screen instead of showing
                    // the same ad again.
                    SplashActivity.this.interstitialAd = null;
                }
            });
            interstitialAd.show(this);
        } else {
            startActivity(MainActivity.getStartIntent(this, channels, channelId));
        }
    }

    @Override
    public void showUpdateDialog(boolean canSkip) {
        createAndShowUpdateAppDialog(canSkip);
    }

    @Override
    public void setShowProgressDialog(boolean isShow) {
        // Wrapped in runOnUiThread so the presenter can call this, and setDownloadProgress, from a
        // background thread.
        runOnUiThread(() -> {
            if (isShow) {
                pdDownloadApp.show();
            } else {
                pdDownloadApp.dismiss();
            }
        });
    }

    @Override
    public void setDownloadProgress(int progress) {
        runOnUiThread(() -> pdDownloadApp.setProgress(progress));
    }

    @Override
    public void openApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority string must match a FileProvider declared in the app manifest, otherwise
        // getUriForFile throws; read permission is granted so the receiving installer can open the
        // file.
        Uri data = FileProvider.getUriForFile(this, "tv.federal.online.files_provider", file);

        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.activity_splash_update_error), Toast.LENGTH_LONG).show();
        }
    }

    public static Intent getPushIntent(Context context, String id) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    /**
     * Метод создает и открывает диалог для обновления приложения
     *
     * @param canSkip - указывает, можно ли проигнорировать обновление или оно обязательное
     */
    private void createAndShowUpdateAppDialog(boolean canSkip) {
        final String message = canSkip ? getString(R.string.activity_splash_update_dialog_text_can_skip)
                : getString(R.string.activity_splash_update_dialog_text_require);

        // The dialog is not cancelable, so the user must choose update or exit, or skip, which is
        // offered only when canSkip is true; the update button passes this activity to the
        // presenter.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.activity_splash_update_dialog_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.activity_splash_update_dialog_update_btn), (dialogInterface, which) -> presenter.provideUpdateClick(this))
                .setNeutralButton(getString(R.string.activity_splash_update_dialog_exit_btn), (dialogInterface, which) -> SplashActivity.this.finish())
                .setCancelable(false);

        if (canSkip) {
            dialog.setNegativeButton(getString(R.string.activity_splash_update_dialog_skip_btn), (dialogInterface, which) -> presenter.provideSkipUpdateClick());
        }

        dialog.create().show();
    }
}
