/*
 * Answers a page request with one value read from the supplied getter, wrapped in BufferSizeResult
 * so it can be serialised to JSON.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.utils.Log
import com.dorsaren.core.webview.JsonRepresented
import com.dorsaren.core.webview.JsonValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class BufferSizeGetHandler(
    private val bufferSizeGetter: () -> Number,
) : Handler {

    override fun invoke(json: JsonValue): Flow<JsonRepresented?> {
        return flow {
            var bufferSize = -1L
            // The getter is called on the main thread. If it throws, the error is logged and -1 is
            // sent, so the flow still emits one result when the getter fails.
            withContext(Dispatchers.Main) {
                try {
                    // Any Number is narrowed with toLong, so a getter that returns 12.9 yields 12.
                    bufferSize = bufferSizeGetter().toLong()
                    Log.d { "buffer size received: $bufferSize" }
                } catch (e: Exception) {
                    Log.e(e)
                }
            }
            emit(BufferSizeResult(bufferSize))
        }
    }

    @JsonClass(generateAdapter = true)
    internal data class BufferSizeResult(
        val bufferSize: Long,
    ) : JsonRepresented {
        override fun toJson(moshi: Moshi): String =
            moshi.adapter(BufferSizeResult::class.java).toJson(this)
    }
}
