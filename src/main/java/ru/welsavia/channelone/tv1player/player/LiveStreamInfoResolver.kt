package ru.welsavia.channelone.tv1player.player

import java.util.LinkedList
import ru.welsavia.channelone.tv1player.api.model.SrcOrder
import ru.welsavia.channelone.tv1player.exceptions.EmptyUrlsQueueException
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.player.model.mapper.StreamDataMapper

/**
 * Lines up the streams to play: formats in the source order for the viewer's country (its geo
 * entry, else the main order), the streams of each format in list order, each one [oneUrlMaxTries]
 * times. The head is played until [onStreamError] drops it.
 */
internal class LiveStreamInfoResolver(
    liveStreamInfo: LiveStreamInfo,
    srcOrder: SrcOrder,
    oneUrlMaxTries: Int,
    initialBitrate: Int
) {
    private val queue = LinkedList<SourceInfo>()

    init {
        // A zero or negative try count still queues each stream once; otherwise the queue would be
        // empty and the first read would throw.
        val tries = oneUrlMaxTries.coerceAtLeast(1)
        val timeZoneDelta = liveStreamInfo.clientTimeZoneDelta
        // distinct() keeps a format listed twice in the order from queueing its streams twice.
        srcOrder.orderFor(liveStreamInfo.country).distinct().forEach { type ->
            val sources = when (type) {
                VideoType.HLS -> StreamDataMapper.mapHlsUrls(liveStreamInfo.hlsUrls, liveStreamInfo.hlsTimeStampDelta, timeZoneDelta, initialBitrate)
                VideoType.MPD -> StreamDataMapper.mapMpdUrls(liveStreamInfo.dashUrls, liveStreamInfo.dashTimeStampDelta, timeZoneDelta, initialBitrate)
                VideoType.MPDP -> StreamDataMapper.mapMpdpUrls(liveStreamInfo.dashedUrls, liveStreamInfo.dashTimeStampDelta, timeZoneDelta, initialBitrate)
                // Unknown formats add nothing, so an order made only of them leaves the queue
                // empty.
                VideoType.UNKNOWN -> emptyList()
            }
            // Example: HLS URLs A and B with 3 tries give A, A, A, B, B, B, so the fourth error
            // moves on to B.
            sources.forEach { source -> repeat(tries) { queue.add(source) } }
        }
    }

    /** The stream to play now; [EmptyUrlsQueueException] when every try is used up. */
    val actualStreamData: SourceInfo
        /**
         * peek does not remove the head; only onStreamError advances the queue.
         */
        @Synchronized get() = queue.peek() ?: throw EmptyUrlsQueueException("All stream urls were tried")

    /** DASH with DRM needs the license server settings. */
    val isNeedDrmInfo: Boolean
        @Synchronized get() = queue.peek()?.videoType == VideoType.MPDP

    /** The current try failed: the next one (same URL while it has tries left) becomes current. */
    @Synchronized
    fun onStreamError() {
        // poll on an empty queue returns null, so an error after the last try changes nothing.
        queue.poll()
    }

    @Synchronized
    fun hasStreams() = queue.isNotEmpty()
}
