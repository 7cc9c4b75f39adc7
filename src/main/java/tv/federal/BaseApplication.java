/*
 * Sets up the application process: in the main process only, it enables vector resources,
 * initializes ValvoroSDK, builds the Dagger component and stores a device ID, while AppMetrica
 * activation runs in every process that creates this application. The component built in initDI is
 * kept in a static field and exposed through getAppComponent, so a caller reading it before
 * onCreate has finished in the main process gets null.
 */
package tv.federal;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.util.UUID;

import ru.welsavia.channelone.tv1player.ValvoroSDK;

import tv.federal.di.components.AppComponent;
import tv.federal.di.components.DaggerAppComponent;
import tv.federal.di.modules.ContextModule;
import tv.federal.online.R;
import tv.federal.utils.PreferenceUtils;
import tv.federal.utils.Utils;

/**
 * Initializes dependency injection, the device ID and analytics.
 */
public class BaseApplication extends MultiDexApplication {

    private static AppComponent mAppComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The process name is compared with the package name; other processes skip DI, so
        // getAppComponent stays null there.
        if (isMainProcess()) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            ValvoroSDK.init(this);
            initDI(getApplicationContext());
            // Must run after initDI because createDeviceID reads the context from mAppComponent.
            createDeviceID();
        }
        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(getString(R.string.yandex_appmetric_api_key)).build();
        AppMetrica.activate(getApplicationContext(), config);
        AppMetrica.enableActivityAutoTracking(this);
    }

    private void initDI(Context context) {
        mAppComponent = DaggerAppComponent
                .builder()
                .contextModule(new ContextModule(context))
                .build();
    }

    private boolean isMainProcess() {
        return getPackageName().equals(Utils.getProcessName(this));
    }

    public static AppComponent getAppComponent() {
        return mAppComponent;
    }

    /**
     * Stores ANDROID_ID as the device ID once; falls back to a random UUID
     * when it is empty, the known shared value, or cannot be read.
     */
    private void createDeviceID() {
        String key = "key_device_id";
        // A stored ID is never replaced; only a launch with no stored ID reaches the lookup.
        if (PreferenceUtils.getPref().getString(key, null) == null) {
            Context context = mAppComponent.getContext();
            try {
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                    PreferenceUtils.edit().putString(key, deviceId).apply();

                } else {
                    PreferenceUtils.edit().putString(key, deviceId).apply();
                }
            } catch (Exception e) {
                PreferenceUtils.edit().putString(key, UUID.randomUUID().toString()).apply();
            }
        }
    }
}
