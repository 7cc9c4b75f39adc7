/*
 * Owns a WebView that shows the page from HtmlPageProvider, and decides for each request whether
 * that page serves it. Manifest requests are announced to the page through MessagesDispatcher and
 * then fetched over HTTP by ManifestLoader. Segment requests are announced the same way and
 * answered by SegmentsRequestsFacade, which shares SegmentsStorage with the message handlers.
 * Requests the page should not serve raise UnprocessedRequestException. The dispatcher and the
 * segments facade run on one coroutine scope, and release cancels that scope before destroying the
 * WebView.
 */
package com.dorsaren.core.webview

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.squareup.moshi.Moshi
import com.dorsaren.core.OkHttpProvider
import com.dorsaren.core.SegmentQuality
import com.dorsaren.core.SegmentSource
import com.dorsaren.core.SegmentType
import com.dorsaren.core.TeleportConfiguration
import com.dorsaren.core.internal.RequestInternal
import com.dorsaren.core.internal.ResponseInternal
import com.dorsaren.core.utils.Log
import com.dorsaren.core.webview.handlers.Handlers
import com.dorsaren.core.webview.messages.MessagesDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

internal class WebViewFacade(
    context: Context,
    configuration: TeleportConfiguration,
    moshi: Moshi,
) {

    private val scope = CoroutineScope(Dispatchers.Default)

    private val webView = WebView(context)

    private val requestIdProvider: RequestIdProvider

    private val readyState: WebReadyState

    private val bridge: JavaScriptBridge

    private val configurator: WebViewConfigurator

    private val htmlPageProvider: HtmlPageProvider

    private val segmentsStorage: SegmentsStorage

    private val httpLoader: HttpLoader

    private val segmentsRequestsFacade: SegmentsRequestsFacade

    private val handlers: Handlers

    private val messagesDispatcher: MessagesDispatcher

    private val manifestLoader: ManifestLoader

    private val segmentAcceptor: (Uri) -> Boolean

    private val segmentTypeGetter: (Uri) -> SegmentType

    private val segmentResolver: (Uri, SegmentType, SegmentQuality) -> SegmentSource?

    private val manifestAcceptor: (Uri) -> Boolean

    private val qualityGetter: (Uri) -> SegmentQuality

    /**
     * Objects are built in dependency order: the bridge needs readyState and requestIdProvider,
     * and the handlers need the storage and the segments facade. The page is loaded last, after
     * configure has been applied to the WebView.
     */
    init {
        requestIdProvider = RequestIdProvider()
        readyState = WebReadyState()
        bridge = JavaScriptBridge(webView, requestIdProvider, moshi, configuration, readyState)
        configurator = WebViewConfigurator(bridge, webView)
        htmlPageProvider = HtmlPageProvider(configuration)
        segmentsStorage = SegmentsStorage()
        httpLoader = HttpLoader(OkHttpProvider.get())
        segmentsRequestsFacade = SegmentsRequestsFacade(scope, segmentsStorage)
        handlers = Handlers(
            readyState,
            moshi,
            segmentsRequestsFacade,
            httpLoader,
            segmentsStorage,
            configuration,
        )
        messagesDispatcher = MessagesDispatcher(scope, configuration, bridge, requestIdProvider, handlers)
        manifestLoader = ManifestLoader(httpLoader)
        segmentAcceptor = configuration.segmentAcceptor
        segmentTypeGetter = configuration.segmentTypeGetter
        segmentResolver = configuration.segmentResolver
        manifestAcceptor = configuration.manifestAcceptor
        qualityGetter = configuration.qualityGetter

        configurator.configure()
        webView.loadDataWithBaseURL(htmlPageProvider.baseUrl, htmlPageProvider.page, "text/html", "UTF-8", null)
    }

    suspend fun request(internal: RequestInternal): ResponseInternal {
        val uri = internal.uri
        // A request takes the manifest path while the page is not yet ready for segments, or when
        // the URI is not a segment. For example, a segment URI that arrives before readiness comes
        // here, and it is declined unless manifestAcceptor also matches it.
        if (!readyState.isReadyForSegments() || !segmentAcceptor(uri)) {
            if (!manifestAcceptor(uri)) {
                throw UnprocessedRequestException("WebView cant process request for url: ${internal.uri}")
            } else {
                Log.d { "request manifest: $internal" }
                messagesDispatcher.sendManifestMessage(uri)
                return manifestLoader.getManifest(internal)
            }
        }

        Log.d { "request segment: $internal" }
        val type = segmentTypeGetter(uri)
        val quality = qualityGetter(uri)
        // When the resolver picks CDN for a segment, the segment is declined, so WebRequestHandler
        // fetches it over HTTP instead.
        if (segmentResolver(uri, type, quality) == SegmentSource.CDN) {
            throw UnprocessedRequestException("Source for segment is CDN")
        }

        // The page is told about the segment first, and then the response is taken from
        // SegmentsRequestsFacade, which shares its storage with the handlers.
        messagesDispatcher.sendSegmentMessage(uri, type, quality)

        return segmentsRequestsFacade.getResponse(internal)
    }

    fun release() {
        // The scope is cancelled first, so no dispatcher or facade coroutine keeps using the
        // storage or the WebView, which are torn down next.
        scope.cancel()
        segmentsStorage.clear()
        segmentsRequestsFacade.release()
        webView.destroy()
    }
}
