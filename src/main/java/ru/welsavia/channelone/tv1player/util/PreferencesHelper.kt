/*
 * Wraps one private SharedPreferences file, using the given name or the default when it is null.
 * Writes use apply, so they return before reaching disk. Missing keys read back as null for
 * strings and 0 for numbers.
 */
package ru.welsavia.channelone.tv1player.util

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesHelper(context: Context, preferencesName: String? = null) {

    private val preferences: SharedPreferences =
            context.getSharedPreferences(preferencesName ?: SHARED_PREFERENCE, Context.MODE_PRIVATE)

    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getInt(key: String): Int {
        // A stored 0 and an absent key both return 0 and cannot be told apart.
        return preferences.getInt(key, 0)
    }

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun getLong(key: String): Long {
        return preferences.getLong(key, 0)
    }

    companion object {
        private const val SHARED_PREFERENCE = "ru.welsavia.channelone.tv1player"
        const val KEY_LAST_PREROLL_SHOWED_TIME_MSEC = "last_preroll_showed_time"
        const val KEY_PREROLLS_INTERVAL_SEC = "prerolls_interval_sec"
    }
}
