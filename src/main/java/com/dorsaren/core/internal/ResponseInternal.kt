/*
 * Internal response data. toTeleportResponse passes the same stream object to the public
 * TeleportResponse, so closing either one closes the shared stream.
 */
package com.dorsaren.core.internal

import android.net.Uri
import com.dorsaren.core.TeleportResponse
import java.io.ByteArrayInputStream
import java.io.InputStream

internal data class ResponseInternal(
        val uri: Uri,
        val stream: InputStream,
        val contentLength: Int,
        val headers: Map<String, List<String>>
) {
        fun toTeleportResponse() = TeleportResponse(uri, stream, contentLength, headers)

        companion object {
                // Blank response: empty URI, zero-byte stream, length 0 and no headers.
                private val EMPTY = ResponseInternal(
                        Uri.EMPTY,
                        ByteArrayInputStream(ByteArray(0)),
                        0,
                        mapOf()
                )
        }
}
