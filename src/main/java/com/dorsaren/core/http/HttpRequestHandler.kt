/*
 * Runs a RequestInternal as a blocking call on the client from okHttpProvider and wraps the
 * outcome in a HandlerResult. createRequest sets the URL, the caller's headers, an optional Range
 * header and the method. A successful response becomes Success. Its body is gunzipped when
 * Content-Encoding says gzip, and it is advanced to the range start when the server sent the whole
 * body. Any other response is closed and becomes Error with the status message. release has
 * nothing to free.
 */
package com.dorsaren.core.http

import android.net.Uri
import com.dorsaren.core.OkHttpProvider
import com.dorsaren.core.TeleportRequest
import com.dorsaren.core.TeleportRequestException
import com.dorsaren.core.internal.RequestInternal
import com.dorsaren.core.internal.ResponseInternal
import com.dorsaren.core.utils.addRangeHeader
import com.dorsaren.core.utils.getContentLength
import java.io.InputStream
import java.util.zip.GZIPInputStream
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class HttpRequestHandler(private val okHttpProvider: OkHttpProvider) : RequestHandler {

    override suspend fun handle(internal: RequestInternal): HandlerResult {
        val request = createRequest(internal)
        val call = okHttpProvider.get().newCall(request)
        // execute blocks the calling thread despite the suspend signature, and its exceptions
        // leave handle uncaught.
        val response = call.execute()
        // isSuccessful covers every 2xx code, so both 200 and 206 replies to a ranged request take
        // the success path.
        return if (response.isSuccessful)
            createSuccess(internal, response)
        else
            createError(response)
    }

    private fun createRequest(internal: RequestInternal): Request =
        Request.Builder().also { builder ->
            builder.url(internal.uri.toString())
            builder.addHeaders(internal)
            builder.setRequestMethod(internal)
        }.build()

    private fun createSuccess(internal: RequestInternal, response: Response): HandlerResult {
        val stream = response.getStream()
        val skipped = stream.skipIfNeed(internal, response)
        // Example: range 100..199 answered with 200 and Content-Length 1000 skips 100 bytes,
        // giving 900; an unknown length of -1 stays -1.
        return HandlerResult.Success(
            ResponseInternal(
                uri = response.request.url.toAndroidUri(),
                stream = stream,
                contentLength = response.getContentLength().let { if (it < 0) it else it - skipped }.toInt(),
                headers = response.headers.toMultimap()
            )
        )
    }

    /**
     * The response is closed here because no body stream is handed out on failure.
     */
    private fun createError(response: Response): HandlerResult =
        HandlerResult.Error(TeleportRequestException(response.message)).also { response.close() }

    private fun HttpUrl.toAndroidUri(): Uri = Uri.parse(toString())

    private fun Request.Builder.setRequestMethod(internal: RequestInternal) = also {
        // Every method other than Post and Head is sent as GET.
        when (internal.httpMethod) {
            is TeleportRequest.HttpMethod.Post -> post(internal.httpMethod.body.toRequestBody())
            is TeleportRequest.HttpMethod.Head -> head()
            else -> get()
        }
    }

    private fun Request.Builder.addHeaders(internal: RequestInternal) = also {
        internal.headers.forEach { header -> addHeader(header.key, header.value) }
        internal.range?.let { addRangeHeader(it) }
    }

    private fun Response.getStream(): InputStream {
        val stream = this.body?.byteStream() ?: throw RuntimeException()
        // OkHttp strips Content-Encoding when it decompresses transparently, so this only unwraps
        // bodies it left compressed.
        val isGzipped = "gzip".equals(header("Content-Encoding"), ignoreCase = true)
        return if (isGzipped) GZIPInputStream(stream) else stream
    }

    private fun InputStream.skipIfNeed(internal: RequestInternal, response: Response): Long {
        val range = internal.range
        // A 206 body already starts at range.first, and no range means nothing to skip. Only a 200
        // reply to a ranged request holds leading bytes to drop.
        if (!(response.code == 200 && range != null)) {
            return 0
        }
        // We need to skip data until we reach the start of the specified network range.
        var bytesLeft: Long = range.first
        var bytesSkipped: Long = 0
        val skipBuffer = ByteArray(4096)
        // Reads chunks of at most 4096 bytes until range.first bytes are consumed, e.g. 10000
        // takes 4096, 4096, 1808. An early end of stream returns the smaller count.
        while (bytesLeft > 0) {
            val bytesRead = read(skipBuffer, 0,
                Math.min(skipBuffer.size.toLong(), bytesLeft).toInt()
            )
            if (bytesRead < 0) {
                break
            }
            bytesLeft -= bytesRead.toLong()
            bytesSkipped += bytesRead.toLong()
        }
        return bytesSkipped
    }

    override fun release() {
        // do nothing
    }
}
