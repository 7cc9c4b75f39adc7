/*
 * Builds a new OkHttpClient on each call, which gives up after ten seconds trying to connect or
 * fifteen seconds waiting for data.
 */
package ru.welsavia.channelone.tv1player.di.module

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The SDK's own HTTP client for the remote config. */
class HttpModule {
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
        .build()

    private companion object {
        const val CONNECT_TIMEOUT_SEC = 10L
        const val READ_TIMEOUT_SEC = 15L
    }
}
