/*
 * Holds a fetched response's final URI, body stream, byte count and headers; close() closes that
 * stream.
 */
package com.dorsaren.core

import android.net.Uri
import java.io.InputStream

data class TeleportResponse(
        val uri: Uri,
        val stream: InputStream,
        val contentLength: Int,
        val headers: Map<String, List<String>>
) {

    fun close() {
        return stream.close()
    }
}
