/*
 * Builds the request stack once per instance. An HTTP handler on the shared client and a WebView
 * facade both feed a WebRequestHandler, which the dispatcher runs for each call; execute and
 * release only forward to that dispatcher.
 */
package com.dorsaren.core

import android.content.Context

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.dorsaren.core.http.HttpRequestHandler
import com.dorsaren.core.webview.WebRequestHandler
import com.dorsaren.core.webview.WebViewFacade
import com.dorsaren.core.webview.handlers.SegmentDownloadHandler

class TeleportApi constructor(context: Context, configuration: TeleportConfiguration) {
    private val httpRequestHandler: HttpRequestHandler = HttpRequestHandler(OkHttpProvider)
    /**
     * Segment download params are decoded by their "type" JSON field: "ndr" selects
     * NodrSegmentDownloadParams and "cdn" selects CdnSegmentDownloadParams.
     */
    private val moshi = Moshi.Builder()
        .add(
            PolymorphicJsonAdapterFactory.of(
                SegmentDownloadHandler.SegmentDownloadParams::class.java,
                "type"
            )
                .withSubtype(
                    SegmentDownloadHandler.NodrSegmentDownloadParams::class.java,
                    "ndr"
                )
                .withSubtype(
                    SegmentDownloadHandler.CdnSegmentDownloadParams::class.java,
                    "cdn"
                )
        )
        .build()
    private val webViewFacade = WebViewFacade(
        context = context,
        configuration = configuration,
        moshi = moshi
    )
    private val webViewRequestHandler: WebRequestHandler =
        WebRequestHandler(webViewFacade, httpRequestHandler)
    /**
     * Declared after the handlers it takes, since Kotlin initializes properties in declaration
     * order.
     */
    private val dispatcher = RequestsDispatcher(webViewRequestHandler)

    fun execute(request: TeleportRequest): TeleportResponse = dispatcher.execute(request)
    fun release() = dispatcher.release()
}
