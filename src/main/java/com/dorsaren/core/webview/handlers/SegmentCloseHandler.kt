/*
 * Handles a request to close a segment. It parses the segment id from the JSON, then removes the
 * segment from storage and its request from the facade. The work runs only when the returned flow
 * is collected, and the flow emits nothing.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.webview.JsonValue
import com.dorsaren.core.webview.SegmentsRequestsFacade
import com.dorsaren.core.webview.SegmentsStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class SegmentCloseHandler(
    private val storage: SegmentsStorage,
    private val segmentsRequestsFacade: SegmentsRequestsFacade,
    moshi: Moshi,
) : Handler {
    private val adapter: JsonAdapter<SegmentCloseParams> = moshi.adapter(SegmentCloseParams::class.java)

    @JsonClass(generateAdapter = true)
    data class SegmentCloseParams(val segmentId: String)

    override fun invoke(json: JsonValue): Flow<Nothing> = flow {
        // If parsing returns null, the lazy message block throws InvalidParamsException, so that
        // exception is raised instead of IllegalStateException.
        val params = checkNotNull(adapter.fromJson(json.rawJson)) { throw InvalidParamsException(json) }
        val segmentId = params.segmentId
        storage.remove(segmentId)
        segmentsRequestsFacade.removeRequest(segmentId)
    }
}
