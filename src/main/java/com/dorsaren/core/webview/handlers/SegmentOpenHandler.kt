/*
 * Handles a reply to a segment request by opening that segment through SegmentsRequestsFacade,
 * taking segmentId from the reply JSON and the url from the original SegmentRequestMessage.
 * Nothing happens when the reply parses to null, when the original message or its params are of
 * another type, or when the url is null.
 */
package com.dorsaren.core.webview.handlers

import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.webview.JsonValue
import com.dorsaren.core.webview.NativeMessage
import com.dorsaren.core.webview.SegmentsRequestsFacade
import com.dorsaren.core.webview.messages.SegmentRequestMessage

internal class SegmentOpenHandler(
    moshi: Moshi,
    private val segmentsRequestsFacade: SegmentsRequestsFacade
) : ResolveHandler {

    @JsonClass(generateAdapter = true)
    data class SegmentOpenParams(val segmentId: String)
    private val adapter = moshi.adapter(SegmentOpenParams::class.java)

    override fun invoke(originalMessage: NativeMessage, json: JsonValue) {
        val params = adapter.fromJson(json.rawJson) ?: return
        val originalParams = (originalMessage as? SegmentRequestMessage)
            ?.params
            ?.let { it as? SegmentRequestMessage.SegmentRequestParams }
            ?: return

        originalParams.url?.let {
            segmentsRequestsFacade.openSegment(
                uri = Uri.parse(it),
                segmentId = params.segmentId
            )
        }
    }
}
