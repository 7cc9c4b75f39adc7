/*
 * Feeds ExoPlayer media bytes fetched through a TeleportApi instead of a direct HTTP connection.
 * open turns the DataSpec into a TeleportRequest carrying method, headers and byte range, runs it,
 * and decides how many bytes to serve. read pulls from the response stream while counting against
 * that limit. close releases the response and resets the counters. The response, counters and
 * opened flag are shared across these calls, so open must precede read, and close must come before
 * the next open; failures in open surface as DataSourceException with a network error code.
 */
package com.dorsaren.sdk

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.DataSpec
import com.dorsaren.core.TeleportApi
import com.dorsaren.core.TeleportRequest
import com.dorsaren.core.TeleportResponse
import com.dorsaren.core.utils.Log
import com.dorsaren.core.utils.detailedMessage
import java.net.SocketTimeoutException

class TeleportDataSource(
    private val teleportApi: TeleportApi
) : BaseDataSource(true) {

    private var currentResponse: TeleportResponse? = null
    private var bytesRead = 0
    private var bytesToRead = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val teleportRequest = createTeleportRequest(dataSpec)
        return try {
            currentResponse = teleportApi.execute(teleportRequest)
            transferStarted(dataSpec)
            opened = true
            // A requested length takes priority over the response's length. With dataSpec.length
            // 1000 and contentLength 5000, 1000 bytes are served; with both unset, reading
            // continues until the stream ends.
            bytesToRead = (currentResponse!!.contentLength.takeIf { it != -1 } ?: C.LENGTH_UNSET).let { length ->
                when {
                    dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length.toInt()
                    length == C.LENGTH_UNSET -> C.LENGTH_UNSET
                    else -> length
                }
            }
            bytesToRead.toLong()
        } catch (e: Exception) {
            android.util.Log.e(
                "TLPRT_ANDRD",
                Log.getName(Throwable()) + ":" + Thread.currentThread().name + " " + e.detailedMessage()
            )
            throwOpenTypeError(e)
        }
    }

    override fun close() {
        try {
            currentResponse?.close()
        } catch (e: Exception) {
            android.util.Log.e(
                "TLPRT_ANDRD",
                Log.getName(Throwable()) + ":" + Thread.currentThread().name + " " +
                    "close current response error: ${e.detailedMessage()}"
            )
        }
        // State is reset even if closing the response threw, so the same instance can be opened
        // again. Only a transfer that started is reported as ended, and only once.
        currentResponse = null
        bytesRead = 0
        bytesToRead = 0
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Calling read before open, or after close, throws a DataSourceException with reason 1.
        val currentStream = currentResponse?.stream ?: throw DataSourceException(1)
        // With bytesToRead 1000, bytesRead 900 and length 4096, only 100 bytes are requested. Once
        // bytesRead reaches 1000 this is 0 and end of input is returned.
        val bytesRemaining = if (bytesToRead == C.LENGTH_UNSET) length else minOf(length, bytesToRead - bytesRead)
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT
        // A zero-length read with bytes still due returns 0 without touching the stream.
        if (length == 0) return 0

        return currentStream.read(buffer, offset, bytesRemaining).also { bytesReadLength ->
            if (bytesReadLength == -1) {
                // This return leaves read directly, so the counters and listeners are not updated
                // for end of stream.
                return C.RESULT_END_OF_INPUT
            }
            bytesRead += bytesReadLength
            bytesTransferred(bytesReadLength)
        }
    }

    override fun getUri(): Uri? = currentResponse?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = currentResponse?.headers ?: emptyMap()

    private fun createTeleportRequest(dataSpec: DataSpec) = TeleportRequest(
        uri = dataSpec.uri,
        httpMethod = getHttpMethod(dataSpec),
        headers = dataSpec.httpRequestHeaders,
        range = getRange(dataSpec)
    )

    /**
     * Unrecognised methods fall back to GET, and a POST without a body sends an empty byte array.
     */
    private fun getHttpMethod(dataSpec: DataSpec) = when (dataSpec.httpMethod) {
        DataSpec.HTTP_METHOD_GET -> TeleportRequest.HttpMethod.Get
        DataSpec.HTTP_METHOD_POST -> TeleportRequest.HttpMethod.Post(dataSpec.httpBody ?: byteArrayOf())
        DataSpec.HTTP_METHOD_HEAD -> TeleportRequest.HttpMethod.Head
        else -> TeleportRequest.HttpMethod.Get
    }

    /**
     * A range is built only for a nonzero position. It ends at the last byte of a known length, or
     * at -1 (open end) when the length is unset.
     */
    private fun getRange(dataSpec: DataSpec): LongRange? = if (dataSpec.position > 0) {
        // Position 500 with length 100 gives 500..599, and position 500 with an unset length gives
        // 500..-1.
        LongRange(dataSpec.position, if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.position + dataSpec.length - 1 else -1)
    } else {
        null
    }

    private fun throwOpenTypeError(e: Exception): Nothing = throw DataSourceException(getMessage(e), e, getErrorCode(e))

    /**
     * Only the direct cause is checked for a timeout; a SocketTimeoutException that is itself e
     * maps to connection failed.
     */
    private fun getErrorCode(e: Exception) =
        if (e.cause is SocketTimeoutException) PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT else PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED

    /**
     * The cause's message is preferred, and may be null.
     */
    private fun getMessage(e: Exception) = if (e.cause != null) e.cause?.message else e.message
}
