package com.dorsaren.core.webview

import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpLoader(
    private val okHttpClient: OkHttpClient
) {

    fun load(
        url: String,
        headers: Map<String, String>
    ): Response {
        val request = getRequest(url, headers)
        // Blocking call; the caller owns the returned Response and must close it.
        return okHttpClient.newCall(request).execute()
    }

    suspend fun loadWithTimeout(
        url: String,
        timeoutMillis: Long
    ): Response {
        // withTimeout cancels only at suspension points, and execute() blocks without suspending,
        // so a slow call may outlast timeoutMillis.
        return withTimeout(timeoutMillis) {
            val request = getRequest(url, emptyMap())
            okHttpClient.newCall(request).execute()
        }
    }

    private fun getRequest(
        url: String,
        headers: Map<String, String>
    ): Request {
        return Request.Builder()
            .url(url)
            .headers(headers)
            .build()
    }

    /**
     * addHeader appends, so a name can repeat; each map entry becomes one header line.
     */
    private fun Request.Builder.headers(headers: Map<String, String>): Request.Builder {
        for (entry in headers) {
            this.addHeader(entry.key, entry.value)
        }
        return this
    }
}
