/*
 * Fetches a manifest over HTTP through HttpLoader and wraps the reply as a ResponseInternal that
 * carries the request URI, a body stream and its length.
 */
package com.dorsaren.core.webview

import com.dorsaren.core.internal.RequestInternal
import java.io.InputStream
import java.util.zip.GZIPInputStream
import okhttp3.Response

internal class ManifestLoader(
    private val httpLoader: HttpLoader,
) {

    fun getManifest(request: RequestInternal): com.dorsaren.core.internal.ResponseInternal {
        val response = httpLoader.load(request.uri.toString(), request.headers)
        val body = response.body
        // A failed status or a missing body closes any body and throws, so callers never get a
        // partial response.
        if (!response.isSuccessful || body == null) {
            body?.close()
            throw IllegalArgumentException()
        }
        return com.dorsaren.core.internal.ResponseInternal(
            uri = request.uri,
            stream = getStream(response),
            contentLength = body.contentLength().toInt(),
            headers = emptyMap()
        )
    }

    private fun getStream(response: Response): InputStream {
        return when (val stream = response.body?.byteStream()) {
            null -> throw RuntimeException()
            else -> when {
                // header returns null when the header is absent; the nullable equals then yields
                // false, and the raw stream is used.
                response.header("Content-Encoding").equals(other = "gzip", ignoreCase = true) -> GZIPInputStream(stream)
                else -> stream
            }
        }
    }
}
