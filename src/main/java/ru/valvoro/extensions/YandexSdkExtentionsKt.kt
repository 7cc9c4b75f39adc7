/*
 * Turns the callback-based instream ad load into one suspend call that returns the loaded ad or
 * throws.
 */
package ru.valvoro.extensions

import android.content.Context

import com.yandex.mobile.ads.instream.InstreamAd
import com.yandex.mobile.ads.instream.InstreamAdLoadListener
import com.yandex.mobile.ads.instream.InstreamAdLoader
import com.yandex.mobile.ads.instream.InstreamAdRequestConfiguration

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun loadAd(
    loader: InstreamAdLoader,
    context: Context,
    configuration: InstreamAdRequestConfiguration
) = suspendCoroutine<InstreamAd?> { continuation ->
    try {
        loader.loadInstreamAd(context, configuration)
        // The coroutine stays suspended until one of these callbacks resumes it; a load failure
        // reaches the caller as an Exception carrying the SDK message.
        loader.setInstreamAdLoadListener(object : InstreamAdLoadListener {
            override fun onInstreamAdLoaded(instreamAd: InstreamAd) {
                continuation.resume(instreamAd)
            }

            override fun onInstreamAdFailedToLoad(message: String) {
                continuation.resumeWithException(Exception(message))
            }
        })
    } catch (e: Exception) {
        // A synchronous error is rethrown as a plain Exception with its original message, or an
        // empty one if it had none.
        continuation.resumeWithException(Exception(e.message ?: ""))
    }
}
