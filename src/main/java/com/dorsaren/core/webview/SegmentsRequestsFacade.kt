/*
 * Pairs pending segment requests with data that arrives for them later. getResponse registers a
 * holder with an empty segmentId and suspends on its channel; openSegment then assigns the
 * segmentId to the holder with the matching URI. writeSegmentData or writeSegmentDataQuiet looks
 * the holder up by that id, buffers the data, stores a copy in SegmentsStorage and sends a
 * ResponseInternal down the channel. Every access to the holder list locks this object's monitor,
 * and release closes all channels.
 */
package com.dorsaren.core.webview

import android.net.Uri
import com.dorsaren.core.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.first
import okio.Buffer
import okio.BufferedSource

/**
 * Facade between segment requests and the data loaded for them.
 */
internal class SegmentsRequestsFacade(
    private val scope: CoroutineScope,
    private val storage: SegmentsStorage,
) {

    data class SegmentHolder(
        val requestInternal: com.dorsaren.core.internal.RequestInternal,
        val segmentId: String,
        val responseChannel: Channel<com.dorsaren.core.internal.ResponseInternal>,
    )

    /**
     * size is in bytes; ttfb and ttlb are differences in the System.currentTimeMillis clock,
     * measured from the caller's startTimestamp to the first and last byte.
     */
    data class SegmentReadMetrics(
        var size: Long,
        val ttfb: Long,
        val ttlb: Long,
    )

    private val segments = ArrayList<SegmentHolder>()

    fun getRequestBySegmentId(segmentId: String): com.dorsaren.core.internal.RequestInternal? {
        if (Log.isDebugEnabled) {
            android.util.Log.d(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} get request by segmentId: $segmentId"
            )
        }
        val holder = getHolderBySegmentId(segmentId)
        return holder?.requestInternal
    }

    fun openSegment(uri: Uri, segmentId: String) {
        if (Log.isDebugEnabled) {
            android.util.Log.d(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} open segment segmentId: $segmentId uri: $uri"
            )
        }
        synchronized(this) {
            // Holders are matched by URI: with duplicates only the first one is renamed, and an
            // unknown URI is ignored. The data class is immutable, so the holder is replaced by a
            // copy.
            val holder = segments.firstOrNull { it.requestInternal.uri == uri } ?: return
            segments.remove(holder)
            segments.add(holder.copy(segmentId = segmentId))
        }
    }

    suspend fun getResponse(request: com.dorsaren.core.internal.RequestInternal): com.dorsaren.core.internal.ResponseInternal {
        // Channel() is a rendezvous channel, so a writer's trySend reaches this caller only while
        // it is suspended in first().
        val channel = Channel<com.dorsaren.core.internal.ResponseInternal>()
        val holder = SegmentHolder(request, "", channel)
        synchronized(this) {
            segments.add(holder)
        }
        // first() takes one response and cancels the channel; if release closes the channel first,
        // first() throws NoSuchElementException.
        return holder.responseChannel.consumeAsFlow().first()
    }

    fun writeSegmentData(
        startTimestamp: Long,
        segmentId: String,
        source: BufferedSource,
    ): SegmentReadMetrics {
        val holder = getHolderBySegmentId(segmentId)
            ?: throw IllegalStateException("No such segment request with segmentId: $segmentId")
        val metricsContext = SegmentLoadMetricsContext()
        metricsContext.onInitRead(startTimestamp)
        // Example: a 10000-byte source may arrive as reads of 4096, 4096 and 1808 bytes, so size
        // ends at 10000.
        var size = 0
        val responseBuffer = Buffer()
        val buffer = ByteArray(4096)
        var firstBytes = true
        do {
            val read = source.read(buffer)
            if (read > 0) {
                size += read
                responseBuffer.write(buffer, 0, read)
                if (firstBytes) {
                    firstBytes = false
                    metricsContext.onFirstBytes()
                }
            }
        } while (read != -1)
        metricsContext.onLoadingEnd(size.toLong())
        // The copy gives storage its own bytes, so reading the response stream does not drain the
        // stored data.
        storage.putData(segmentId, responseBuffer.copy())
        val response = com.dorsaren.core.internal.ResponseInternal(
            uri = holder.requestInternal.uri,
            stream = responseBuffer.inputStream(),
            contentLength = size,
            headers = mapOf()
        )
        holder.responseChannel.trySend(response)
        return metricsContext.getStat()
    }

    fun writeSegmentDataQuiet(segmentId: String, source: BufferedSource) {
        val holder = getHolderBySegmentId(segmentId)
            ?: throw IllegalArgumentException("No such segment request with segmentId: $segmentId")
        val responseBuffer = Buffer()
        responseBuffer.writeAll(source)
        storage.putData(segmentId, responseBuffer.copy())
        val response = com.dorsaren.core.internal.ResponseInternal(
            uri = holder.requestInternal.uri,
            stream = responseBuffer.inputStream(),
            contentLength = responseBuffer.size.toInt(),
            headers = mapOf()
        )
        holder.responseChannel.trySend(response)
    }

    fun removeRequest(segmentId: String) {
        synchronized(this) {
            // Removes every holder with this id, including duplicates.
            segments.removeAll { it.segmentId == segmentId }
        }
    }

    fun release() {
        synchronized(this) {
            segments.forEach {
                // Closing a channel wakes any caller suspended in getResponse, whose first() then
                // throws.
                it.responseChannel.close()
            }
            segments.clear()
        }
    }

    /**
     * Synchronized on the same monitor as the synchronized(this) blocks above.
     */
    @Synchronized
    private fun getHolderBySegmentId(segmentId: String): SegmentHolder? {
        // Passing an empty id matches the first holder that has not been opened yet.
        return segments.firstOrNull { it: SegmentHolder -> it.segmentId == segmentId }
    }

    /**
     * Collects timing stats about segment loading
     */
    class SegmentLoadMetricsContext {

        private var startTimestamp: Long = 0
        private var firstBytesTimestamp: Long = 0
        private var lastByteTimeStamp: Long = 0
        private var size = 0L

        fun onInitRead(startTimestamp: Long) {
            this.startTimestamp = startTimestamp
        }

        fun onFirstBytes() {
            this.firstBytesTimestamp = System.currentTimeMillis()
        }

        fun onLoadingEnd(size: Long) {
            this.size = size
            this.lastByteTimeStamp = System.currentTimeMillis()
        }

        /**
         * Example: a start of 1000, first bytes at 1040 and the last byte at 1100 give ttfb 40 and
         * ttlb 100; if no bytes are read, firstBytesTimestamp stays 0.
         */
        fun getStat(): SegmentReadMetrics {
            return SegmentReadMetrics(
                size = size,
                ttfb = firstBytesTimestamp - startTimestamp,
                ttlb = lastByteTimeStamp - startTimestamp
            )
        }
    }
}
