/*
 * Suspending wrappers around Retrofit's enqueue that resume the caller with the result or with an
 * exception. Transport failures are mapped: a socket timeout becomes HttpRequestException with
 * TIMEOUT_GATEWAY, an unknown host becomes one with HOST_NOT_FOUND, and any other failure is
 * passed on as it is. await returns only the body and awaitResponse the whole successful Response.
 * Both raise HttpRequestException carrying the status code for non-2xx replies.
 */
package ru.welsavia.channelone.tv1player.util

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * HTTP status numbers used as codes for failures that have no HTTP reply, so those failures travel
 * as HttpRequestException just like real statuses.
 */
const val HOST_NOT_FOUND = 404
const val TIMEOUT_GATEWAY = 504

suspend fun <T : Any> Call<T>.await(): T {
    // suspendCoroutine does not react to cancellation, and the Call itself is never cancelled
    // here, so the caller resumes only when one of the callbacks fires.
    return suspendCoroutine { continuation ->
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful reply with no body, as with 204, fails with "Empty data"
                    // because the return type T is non-null.
                    if (body == null) {
                        continuation.resumeWithException(Exception("Empty data"))
                        return
                    }
                    continuation.resume(body)
                } else {
                    continuation.resumeWithException(HttpRequestException(response.code()))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    continuation.resumeWithException(HttpRequestException(TIMEOUT_GATEWAY))
                    return
                }

                if (t is UnknownHostException) {
                    continuation.resumeWithException(HttpRequestException(HOST_NOT_FOUND))
                    return
                }

                continuation.resumeWithException(t)
            }
        })
    }
}

suspend fun <T : Any> Call<T>.awaitResponse(): Response<T> {
    return suspendCoroutine { continuation ->
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    continuation.resume(response)
                } else {
                    continuation.resumeWithException(HttpRequestException(response.code()))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    continuation.resumeWithException(HttpRequestException(TIMEOUT_GATEWAY))
                    return
                }

                if (t is UnknownHostException) {
                    continuation.resumeWithException(HttpRequestException(HOST_NOT_FOUND))
                    return
                }

                continuation.resumeWithException(t)
            }
        })
    }
}
