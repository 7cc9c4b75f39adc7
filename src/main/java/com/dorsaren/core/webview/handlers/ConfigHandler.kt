/*
 * Parses the config message from the web side as a list of integer pairs, looks up the value
 * paired with key 98, and tells the shared ready state whether that value is below 1. The work
 * runs only when the returned flow is collected, and onConfigReceived is reached after every
 * parse, whether it succeeds or fails.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.dorsaren.core.utils.Log
import com.dorsaren.core.utils.detailedMessage
import com.dorsaren.core.webview.JsonValue
import com.dorsaren.core.webview.WebReadyState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class ConfigHandler(
    private val readyState: WebReadyState,
    moshi: Moshi,
) : Handler {

    private val adapter: JsonAdapter<List<List<Int>>> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            Types.newParameterizedType(
                List::class.java,
                Integer::class.java,
            ),
        ),
    )

    @Suppress("TooGenericExceptionCaught")
    override fun invoke(json: JsonValue): Flow<Nothing> = flow {
        // Starts as true, so null JSON, a missing key 98 or any thrown exception is reported as a
        // zero buffer size.
        var bufferSizeIsZero = true
        // An empty inner list makes first() throw and a one-item list makes it[1] throw; both are
        // caught below. If 98 appears twice, associate keeps the last pair, so [[98,0],[98,5]]
        // gives 5 and reports false.
        try {
            // config arrives as [key, value] pairs; key 98 carries the buffer size
            bufferSizeIsZero = adapter.fromJson(json.rawJson)
                ?.associate { it.first() to it[1] }
                    ?.get(98)
                    ?.let { it < 1 }
                    ?: true
        } catch (e: Exception) {
            android.util.Log.e(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} ${e.detailedMessage()}",
            )
        }
        readyState.onConfigReceived(bufferSizeIsZero)
    }

    companion object
}
