/*
 * Answers a request for a stored segment's data. It parses the segmentId, reads that segment from
 * SegmentsStorage as a BufferedSource, converts it to BASE64 and emits one result holding the
 * string and the encoding name. Missing data or a failed conversion ends the flow with an
 * IllegalStateException from `error`.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.utils.Log
import com.dorsaren.core.utils.detailedMessage
import com.dorsaren.core.webview.JsonRepresented
import com.dorsaren.core.webview.JsonValue
import com.dorsaren.core.webview.SegmentDataConverter
import com.dorsaren.core.webview.SegmentsStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okio.BufferedSource

internal class SegmentPayloadRequestHandler(
    private val storage: SegmentsStorage,
    private val segmentDataConverter: SegmentDataConverter,
    moshi: Moshi
) : Handler {

    @JsonClass(generateAdapter = true)
    data class SegmentPayloadRequestParams(
        val segmentId: String,
    )

    @JsonClass(generateAdapter = true)
    data class SegmentPayloadResult(
        val payload: String,
        val encoding: String
    ) : JsonRepresented {
        /**
         * Prints only the payload length to keep log lines short: a 4096-character payload shows
         * as size=4096.
         */
        override fun toString(): String {
            return "SegmentPayloadResult(size=${payload.length} encoding=$encoding)"
        }

        override fun toJson(moshi: Moshi) = moshi.adapter(SegmentPayloadResult::class.java).toJson(this)
    }

    private val adapter = moshi.adapter(SegmentPayloadRequestParams::class.java)

    override fun invoke(json: JsonValue): Flow<SegmentPayloadResult> = flow {
        val params = adapter.fromJson(json.rawJson)
            ?: throw InvalidParamsException(json)
        val segmentId = params.segmentId
        // `error` throws IllegalStateException here, not InvalidParamsException, so callers can
        // tell missing data apart from bad params.
        val data = storage.getData(segmentId) ?: error("No data in storage with segmentId=$segmentId")
        // The encoding is fixed, so every result reports the BASE64 type's encoding name.
        val baseEncoding = SegmentDataConverter.Type.BASE64
        val result = convert(baseEncoding, data) ?: error("Can`t convert data with supported encodings")
        emit(SegmentPayloadResult(result, baseEncoding.encoding))
    }

    /**
     * Catches any Exception from the converter, logs it and returns null; the caller turns that
     * null into an `error`.
     */
    private fun convert(type: SegmentDataConverter.Type, source: BufferedSource): String? = try {
        segmentDataConverter.convert(type, source)
    } catch (e: Exception) {
        // Passes a fresh Throwable to Log.getName to build the caller label for the log line.
        val caller = Log.getName(Throwable())
        val threadName = Thread.currentThread().name
        val message = "error convert with $type ${e.detailedMessage()}"
        // Logs at error level under a fixed tag, with the caller label and the thread name in
        // front of the message.
        android.util.Log.e("TLPRT_ANDRD", "$caller:$threadName $message")
        null
    }

}
