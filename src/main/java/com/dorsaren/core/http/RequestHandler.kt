/*
 * Contract for request handlers: handle returns a HandlerResult, and release frees the handler.
 */
package com.dorsaren.core.http

import com.dorsaren.core.internal.RequestInternal

internal interface RequestHandler {
    suspend fun handle(request: RequestInternal): HandlerResult

    fun release()
}
