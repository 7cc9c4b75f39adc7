/*
 * Keeps one random UUID per install as the user id, stored in private shared preferences the first
 * time a ValvoroSDK instance exists; calls made with no instance return null.
 */
package ru.welsavia.channelone.tv1player.tracker

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import ru.welsavia.channelone.tv1player.ValvoroSDK

internal object TrackerSettings {

    private const val SHARED_PREFERENCES_NAME = "tracker_sp_name"
    private const val KEY_USER_ID = "ts_key_user_id"

    fun getUserId(): String? {
        ValvoroSDK.getInstance()?.let {
            val sp = getSharedPreferences(it)
            if (!sp.contains(KEY_USER_ID)) {
                sp.edit().putString(KEY_USER_ID, UUID.randomUUID().toString()).apply()
            }
            // apply writes to disk later but updates the in-memory values at once, so this read
            // sees the new UUID.
            return sp.getString(KEY_USER_ID, "")
        } ?: return null
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
