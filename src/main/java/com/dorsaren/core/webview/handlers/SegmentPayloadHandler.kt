/*
 * Handles a request that hands over a segment's payload as an encoded string. It parses the JSON
 * params with a Moshi adapter and picks the converter type whose encoding matches, ignoring case.
 * It then converts the payload, stores the result under the segment id and emits one result with
 * the clock times taken around the conversion. Bad params or an unknown encoding throw inside the
 * flow, so the error appears only when the flow is collected.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.webview.JsonRepresented
import com.dorsaren.core.webview.JsonValue
import com.dorsaren.core.webview.SegmentDataConverter
import com.dorsaren.core.webview.SegmentsRequestsFacade
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class SegmentPayloadHandler(
    private val segmentsRequestsFacade: SegmentsRequestsFacade,
    private val segmentDataConverter: SegmentDataConverter,
    moshi: Moshi
) : Handler {

    @JsonClass(generateAdapter = true)
    data class SegmentPayloadParams(
        val segmentId: String,
        val payload: String,
        val encoding: String,
    )

    @JsonClass(generateAdapter = true)
    data class SegmentPayloadResult(
        val ttreceive: Long,
        val ttdecode: Long
    ) : JsonRepresented {
        override fun toJson(moshi: Moshi) = moshi.adapter(SegmentPayloadResult::class.java).toJson(this)
    }

    private val adapter = moshi.adapter(SegmentPayloadParams::class.java)

    override fun invoke(json: JsonValue): Flow<SegmentPayloadResult> = flow {
        val params = adapter.fromJson(json.rawJson)
            ?: throw InvalidParamsException(json)
        val segmentId = params.segmentId
        // The `true` flag makes the comparison ignore case, so an encoding of "Base64" matches a
        // type whose encoding is "base64".
        val converterType = SegmentDataConverter.Type.values().find { it.encoding.equals(params.encoding, true) }
            ?: throw InvalidParamsException("Unknown encoding type: ${params.encoding}")
        // Only the conversion is timed; the storage write below falls outside the start and stop
        // window.
        val start = System.currentTimeMillis()
        val segmentData = segmentDataConverter.convert(converterType, params.payload)
        val stop = System.currentTimeMillis()
        segmentsRequestsFacade.writeSegmentDataQuiet(segmentId, segmentData)
        // Both values are epoch milliseconds, so their difference is the decode time: for example
        // 1000 and 1012 mean 12 ms.
        emit(SegmentPayloadResult(start, stop))
    }
}
