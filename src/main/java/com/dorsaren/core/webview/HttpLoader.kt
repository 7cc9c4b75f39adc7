/*
 * Fetches URLs through a shared OkHttp client, either blocking the caller or suspending under a
 * time limit. Both paths build the request the same way, adding each header from the map.
 */
package com.dorsaren.core.webview

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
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
        // execute() blocks the calling thread until a response arrives or an IOException is
        // thrown; the caller owns the returned Response and must close it.
        return okHttpClient.newCall(request).execute()
    }

    /**
     * Returns the response, or throws the call's IOException, or TimeoutCancellationException once
     * timeoutMillis passes; this path sends no extra headers.
     */
    suspend fun loadWithTimeout(
        url: String,
        timeoutMillis: Long
    ): Response {
        // The call is enqueued so that the wait suspends: the timeout cancels the call, and a
        // response that comes after the cancel is closed.
        return withTimeout(timeoutMillis) {
            val request = getRequest(url, emptyMap())
            val call = okHttpClient.newCall(request)
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) = cont.resume(response) { response.close() }
                    // A network failure resumes the waiting coroutine with the IOException, which
                    // withTimeout rethrows to the caller.
                    override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
                })
            }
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
     * Takes a Map, so it overloads rather than replaces the builder's own headers(Headers) member.
     */
    private fun Request.Builder.headers(headers: Map<String, String>): Request.Builder {
        for (entry in headers) {
            // addHeader keeps existing values, so a name already present gets a second value
            // rather than being replaced.
            this.addHeader(entry.key, entry.value)
        }
        return this
    }
}
