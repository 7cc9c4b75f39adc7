/*
 * Static helpers that reach resources, preferences and device details through the application
 * context from the app component. They convert dp and sp to pixels and read strings, integers and
 * the tablet flag. They look up the advertising ID, hardware address, process name, Wi-Fi state
 * and install time. They keep the launch count and accumulated watch time in the shared
 * preferences file. Several lookups catch failures and return a fallback instead: the placeholder
 * ID, null, false or 0.
 */
package tv.federal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import androidx.annotation.IntegerRes;
import androidx.annotation.StringRes;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import tv.federal.BaseApplication;
import tv.federal.online.R;

public abstract class Utils {
    private static final String UNKNOWN_ADVERTISINGID = "00000000-0000-0000-0000-000000000000";

    public static float convertDpToPx(Context context, int dp) {
        // Scales by display density: 48dp at density 2.0 gives 96.0px, and callers cast the result
        // to int, which truncates.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    public static float convertSpToPx(Context context, int sp) {
        // Like the dp conversion, but also scaled by the user's font size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static String getString(@StringRes int res, Object... formatArgs) {
        return BaseApplication.getAppComponent().getContext().getString(res, formatArgs);
    }

    public static Resources getResources() {
        return BaseApplication.getAppComponent().getContext().getResources();
    }

    public static int getInteger(@IntegerRes int res) {
        return getResources().getInteger(res);
    }

    public static String getAdvertisingID() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks, so it belongs on a background thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.getAppComponent().getContext());
            // When ad tracking is limited, the placeholder is returned instead of the real ID.
            if(adInfo.isLimitAdTrackingEnabled()) return UNKNOWN_ADVERTISINGID;
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // adInfo is null here only when the lookup threw one of the caught exceptions.
        return (adInfo != null) ? adInfo.getId() : UNKNOWN_ADVERTISINGID;
    }

    public static String getDeviceId() {
        return PreferenceUtils.getPref().getString("key_device_id", "");
    }

    public static String getMACAddress() {
        try {
            // Returns the address of the first interface in enumeration order that reports one.
            // Any exception, including from a null enumeration, ends in null.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte prints unsigned as two hex digits and a colon: {0x0A, -1} builds
                    // "0A:FF:", and the cut below leaves "0A:FF".
                    macAddress.append(String.format("%02X:", b));
                }

                // Guards an empty hardware address, where there is no trailing colon to delete.
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            // Finds this process by its pid among the running processes, and returns null when
            // none matches.
            if(processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public static boolean isTablet() {
        // Read from a boolean resource, so the value follows the resource qualifiers selected for
        // the device.
        return BaseApplication.getAppComponent().getContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isConnectedToWiFi() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) BaseApplication.getAppComponent().getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing Wi-Fi entry, or any exception during the lookup, gives false.
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi != null) {
                return mWifi.getState() == NetworkInfo.State.CONNECTED;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static long getFirstInstallTime(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Milliseconds since the epoch; 0 if the package lookup throws.
            return packageInfo.firstInstallTime;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static int getAppLaunchNumber() {
        return PreferenceUtils.getPref().getInt("key_launch_app_number", 0);
    }

    public static void incrementAppLaunchNumber() {
        int number = getAppLaunchNumber();
        // The stored count plus one, with 0 as the start when the key is absent; apply saves it
        // asynchronously.
        PreferenceUtils.edit().putInt("key_launch_app_number", ++number).apply();
    }

    public static long getWatchTime() {
        return PreferenceUtils.getPref().getLong("key_watch_time", 0);
    }

    public static void writeWatchTime(long newWatchTime) {
        // Adds to the running total, so callers pass only the newly watched amount: a stored 0
        // plus 120 saves 120.
        long oldWatchTime = Utils.getWatchTime();
        PreferenceUtils.getPref().edit().putLong("key_watch_time", oldWatchTime + newWatchTime).apply();
    }

}
