/*
 * Range helpers. getContentLength reconciles Content-Length with the span in Content-Range, and
 * addRangeHeader turns a LongRange into a bytes= Range request header.
 */
package com.dorsaren.core.utils

import java.util.regex.Pattern
import kotlin.ranges.LongRange
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.headersContentLength
import okhttp3.internal.toLongOrDefault

private val CONTENT_RANGE_WITH_START_AND_END = Pattern.compile("bytes (\\d+)-(\\d+)/(?:\\d+|\\*)")

fun Response.getContentLength(): Long {
    var contentLength = headersContentLength()
    val contentRangeValue = header("Content-Range")
    if (contentRangeValue?.isNotBlank() == true) {
        val contentRangeMatcher = CONTENT_RANGE_WITH_START_AND_END.matcher(contentRangeValue)
        if (contentRangeMatcher.matches()) {
            try {
                // Inclusive span, e.g. "bytes 100-199/1000" gives 199 - 100 + 1 = 100.
                val contentLengthFromRange =
                    contentRangeMatcher.group(2).toLongOrDefault(0) - contentRangeMatcher.group(1)
                        .toLongOrDefault(0) + 1
                // This only applies when Content-Length is known and differs, and the larger value
                // wins: 80 against a span of 100 gives 100. An absent length of -1 stays -1.
                if (contentLength >= 0 && contentLength != contentLengthFromRange) {
                    contentLength = contentLength.coerceAtLeast(contentLengthFromRange)
                }
            } catch (e: Exception) {
                // On a parse failure the error is logged and the header-based length is returned
                // unchanged.
                android.util.Log.e(
                    "TLPRT_ANDRD",
                    "${Log.getName(Throwable())}:${Thread.currentThread().name} ${e.detailedMessage()}"
                )
            }

        }
    }
    return contentLength
}

fun Request.Builder.addRangeHeader(range: LongRange) = also {
    // Empty ranges produce no Range header, except one whose end is -1, which stays open.
    if (!range.isEmpty() || range.last == -1L) {
        val strRange = StringBuilder()
        strRange.append("bytes=")
            .append(range.first)
            .append("-")
        // range.last is the last byte asked for, so for 10..29 the header is "bytes=10-29"; -1
        // leaves the end open.
        if (range.last != -1L) {
            strRange.append(range.last)
        }
        addHeader("Range", strRange.toString())
    }
}
