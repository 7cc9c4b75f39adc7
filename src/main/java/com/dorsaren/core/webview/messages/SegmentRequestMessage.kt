/*
 * Builds the native "segment.open" request sent to JavaScript. create turns a Uri, SegmentType and
 * SegmentQuality into plain JSON fields, and the params serialize themselves through Moshi.
 */
package com.dorsaren.core.webview.messages

import android.net.Uri
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.SegmentQuality
import com.dorsaren.core.SegmentType
import com.dorsaren.core.webview.JsonRepresented
import com.dorsaren.core.webview.NativeSendMessage

/**
 * ```json
 * {
 *  "id": "<requestId>",
 *  "method": "segment.open",
 *  "params": {
 *   "url": "<url>",
 *   "cleanedUrl": "<cleanedUrl>",
 *   "segmentType": 1,
 *   "timeslot": <timeslot>,
 *   "quality": <quality>
 *  }
 * }
 * ```
 */

class SegmentRequestMessage(
    requestId: String,
    params: SegmentRequestParams
) : NativeSendMessage(
    method = "segment.open",
    params = params,
    requestId = requestId
) {

    /**
     * generateAdapter makes Moshi codegen produce the adapter that moshi.adapter looks up in
     * toJson.
     */
    @JsonClass(generateAdapter = true)
    data class SegmentRequestParams(
        val url: String,
        val cleanedUrl: String,
        val segmentType: Int,
        val timeslot: Long,
        val quality: Int
    ) : JsonRepresented {
        override fun toJson(moshi: Moshi): String {
            return moshi.adapter(SegmentRequestParams::class.java)
                .toJson(this)
        }

        /**
         * Used in debug log lines; it prints url, cleaned url, type and timeslot but not quality.
         */
        override fun toString(): String {
            return "{url:${url}, cleanUrl:${cleanedUrl}, type:${segmentType}}, timeslot:${timeslot}"
        }
    }

    /**
     * Only params are printed, so the send log in MessagesDispatcher does not show the request id.
     */
    override fun toString(): String {
        return "SegmentRequestMessage(params=$params)"
    }

    companion object {
        fun create(
            requestId: String,
            uri: Uri,
            cleanedUri: String,
            segmentType: SegmentType,
            timeslot: Long,
            segmentQuality: SegmentQuality
        ): SegmentRequestMessage {
            // The type is sent as its code, while quality is sent as its enum ordinal. The first
            // SegmentQuality constant is sent as 0, so reordering those constants changes the
            // numbers JavaScript receives.
            return SegmentRequestMessage(
                requestId = requestId,
                params = SegmentRequestParams(
                    url = uri.toString(),
                    cleanedUrl = cleanedUri,
                    segmentType = segmentType.code,
                    timeslot = timeslot,
                    quality = segmentQuality.ordinal
                )
            )
        }
    }
}
