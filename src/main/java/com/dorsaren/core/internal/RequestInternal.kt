/*
 * Internal copy of a TeleportRequest's URI, method, headers and optional byte range, read by
 * HttpRequestHandler to build the call.
 */
package com.dorsaren.core.internal

import android.net.Uri
import com.dorsaren.core.TeleportRequest
import kotlin.ranges.LongRange

internal data class RequestInternal(
    val uri: Uri,
    val httpMethod: TeleportRequest.HttpMethod,
    val headers: Map<String, String>,
    val range: LongRange?
) {

    constructor(request: TeleportRequest) : this(
        request.uri,
        request.httpMethod,
        request.headers,
        request.range
    )

}
