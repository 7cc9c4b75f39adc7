/*
 * Opens the app's private "settings" preferences file. Each edit() returns a fresh editor whose
 * changes are kept only after apply or commit.
 */
package tv.federal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import tv.federal.BaseApplication;

public abstract class PreferenceUtils {

    public static SharedPreferences getPref() {
        return BaseApplication.getAppComponent().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor edit() {
        return getPref().edit();
    }

}
