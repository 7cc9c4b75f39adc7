/*
 * Sends each request to the WebView first and falls back to the HTTP handler when the WebView
 * declines it. Any other exception becomes an error result instead of propagating.
 */
package com.dorsaren.core.webview

import com.dorsaren.core.http.HandlerResult
import com.dorsaren.core.http.HttpRequestHandler
import com.dorsaren.core.http.RequestHandler
import com.dorsaren.core.internal.RequestInternal
import com.dorsaren.core.utils.Log

internal class WebRequestHandler(
    private val webViewFacade: WebViewFacade,
    private val httpRequestHandler: HttpRequestHandler,
) : RequestHandler {

    override suspend fun handle(internal: RequestInternal): HandlerResult =
        try {
            val response = webViewFacade.request(internal)
            HandlerResult.Success(response)
        } catch (e: UnprocessedRequestException) {
            Log.e(e)
            httpRequestHandler.handle(internal)
        } catch (e: Exception) {
            HandlerResult.Error(e)
        }

    override fun release() {
        webViewFacade.release()
    }
}
