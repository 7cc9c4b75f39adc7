package com.dorsaren.core.http

import com.dorsaren.core.internal.ResponseInternal

/**
 * Outcome of a [RequestHandler]: the response, or the exception that ended the request.
 */
internal sealed class HandlerResult {
    class Success(val response: ResponseInternal) : HandlerResult()
    /**
     * This holds an Exception, not a Throwable, so an Error cannot be carried here.
     */
    class Error(val exception: Exception) : HandlerResult()
}
