/*
 * Builds one instance of each web-side method handler and looks handlers up by method name. Plain
 * handlers and resolve handlers are kept in separate maps, so a caller must query the map that
 * matches the kind of handler it needs. An unknown name returns null from either lookup.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.Moshi
import com.dorsaren.core.TeleportConfiguration
import com.dorsaren.core.webview.HttpLoader
import com.dorsaren.core.webview.SegmentDataConverter
import com.dorsaren.core.webview.SegmentsRequestsFacade
import com.dorsaren.core.webview.SegmentsStorage
import com.dorsaren.core.webview.WebReadyState

internal class Handlers(
    readyState: WebReadyState,
    moshi: Moshi,
    segmentsRequestsFacade: SegmentsRequestsFacade,
    httpLoader: HttpLoader,
    segmentsStorage: SegmentsStorage,
    teleportConfiguration: TeleportConfiguration,
) {

    /**
     * A single converter instance is shared by the payload request handler and the payload
     * handler.
     */
    private val segmentDataConverter = SegmentDataConverter()

    /**
     * Keys are the method strings sent from the web side; mapOf keeps the last entry if a key is
     * repeated.
     */
    private val handlers: Map<String, Handler> = mapOf(
        "config" to ConfigHandler(readyState, moshi),
        "segment.download" to SegmentDownloadHandler(moshi, httpLoader, segmentsRequestsFacade),
        "segment.close" to SegmentCloseHandler(segmentsStorage, segmentsRequestsFacade, moshi),
        "segment.payload.get" to SegmentPayloadRequestHandler(segmentsStorage, segmentDataConverter, moshi),
        "segment.payload" to SegmentPayloadHandler(segmentsRequestsFacade, segmentDataConverter, moshi),
        "bufferSize.get" to BufferSizeGetHandler(teleportConfiguration.bufferSizeGetter),
    )

    private val resolveHandlers: Map<String, ResolveHandler> = mapOf(
        "segment.open" to SegmentOpenHandler(moshi, segmentsRequestsFacade),
    )

    fun getHandler(method: String) = handlers[method]

    fun getResolveHandler(method: String) = resolveHandlers[method]
}
