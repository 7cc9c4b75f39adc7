/*
 * Wraps each stream in a SourceInfo tagged MPDP, MPD or HLS, depending on which method is called.
 * Every entry gets the same timestamp delta, time zone delta and initial bitrate. Streams with an
 * empty url are dropped, so the result can be shorter than the input or empty.
 */
package ru.welsavia.channelone.tv1player.player.model.mapper

import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.Stream
import ru.welsavia.channelone.tv1player.player.model.VideoType

internal object StreamDataMapper {

    fun mapMpdpUrls(
        mpdpUrls: List<Stream>,
        timestampDelta: Long,
        timeZoneDelta: Long,
        initialBitrate: Int
    ) = mpdpUrls
        .filter { it.url.isNotEmpty() }
        .map { mpdpUrl -> SourceInfo(VideoType.MPDP, mpdpUrl, timestampDelta, timeZoneDelta, initialBitrate) }

    fun mapMpdUrls(
        mpdUrls: List<Stream>,
        timestampDelta: Long,
        timeZoneDelta: Long,
        initialBitrate: Int
    ) = mpdUrls
        .filter { it.url.isNotEmpty() }
        .map { mpdUrl -> SourceInfo(VideoType.MPD, mpdUrl, timestampDelta, timeZoneDelta, initialBitrate) }

    fun mapHlsUrls(
        hlsUrls: List<Stream>,
        timestampDelta: Long,
        timeZoneDelta: Long,
        initialBitrate: Int
    ) = hlsUrls
        .filter { it.url.isNotEmpty() }
        .map { hlsUrl -> SourceInfo(VideoType.HLS, hlsUrl, timestampDelta, timeZoneDelta, initialBitrate) }
}
