package com.dorsaren.core

import okhttp3.OkHttpClient

/**
 * Provides a shared instance of [OkHttpClient].
 */
internal object OkHttpProvider {
    /**
     * The OkHttpClient instance to use in project.
     */
    private val okHttpClient: OkHttpClient by lazy { createOkHttpClient() }

    /**
     * Return the instance of shared [OkHttpClient].
     */
    fun get(): OkHttpClient = okHttpClient

    /**
     * Creates the shared instance of [OkHttpClient].
     *
     * @return The instance of [OkHttpClient].
     */
    fun createOkHttpClient(): OkHttpClient {
        // Builds a client with OkHttp defaults only; every caller of get shares this one lazily
        // created instance.
        return OkHttpClient.Builder().build()
    }
}
