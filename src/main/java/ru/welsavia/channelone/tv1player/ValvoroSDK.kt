package ru.welsavia.channelone.tv1player

import android.content.Context

/**
 * Keeps the application context that the SDK's parts read when no other context is at hand.
 */
object ValvoroSDK {
    private var context: Context? = null

    @JvmStatic
    fun init(context: Context) {
        // Only the application context is kept, so a passed Activity is never retained.
        // getInstance is null before init.
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getInstance(): Context? = context
}
