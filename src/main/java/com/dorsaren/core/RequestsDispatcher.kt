/*
 * Runs each request through the handler on an IO coroutine while blocking the caller until it
 * ends. A success becomes a TeleportResponse and an error becomes a thrown
 * TeleportRequestException; release cancels the shared scope and then releases the handler.
 */
package com.dorsaren.core

import com.dorsaren.core.http.HandlerResult
import com.dorsaren.core.http.RequestHandler
import com.dorsaren.core.internal.RequestInternal
import com.dorsaren.core.utils.Log
import com.dorsaren.core.utils.detailedMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

internal class RequestsDispatcher(private val webViewRequestHandler: RequestHandler) {
    private val scope = CoroutineScope(Dispatchers.IO)

    fun execute(request: TeleportRequest): TeleportResponse {
        return runBlocking {
            val deferred = scope.async {
                try {
                    webViewRequestHandler.handle(RequestInternal(request))
                } catch (e: Exception) {
                    android.util.Log.e(
                        "TLPRT_ANDRD",
                        "${Log.getName(Throwable())}:${Thread.currentThread().name} ${e.detailedMessage()}"
                    )
                    // Catching here turns the failure into a value for the when below, so it is
                    // logged once and then rethrown wrapped instead of escaping the async block.
                    HandlerResult.Error(e)
                }
            }
            when (val result = deferred.await()) {
                is HandlerResult.Success -> result.response.toTeleportResponse()
                is HandlerResult.Error -> throw TeleportRequestException(result.exception)
            }
        }
    }

    fun release() {
        // The scope is cancelled first so running handler work is cancelled before the handler
        // itself is released.
        scope.cancel()
        webViewRequestHandler.release()
    }

}
