/*
 * Builds a LiveStreamInfo from an API live stream list and an optional session. map sends each of
 * the hls, mpdp and mpd playlists through processPlayList. processPlayList passes every URL to
 * addToken, which appends the session, and then fills mustaches through
 * StringUtils.replaceMustachesInUrl. map fails when the list is missing or all three playlists
 * give no streams.
 */
package ru.welsavia.channelone.tv1player.player.model.mapper

import ru.welsavia.channelone.tv1player.api.entries.LiveStreamList
import ru.welsavia.channelone.tv1player.api.entries.LiveStreamSession
import ru.welsavia.channelone.tv1player.exceptions.EmptyUrlsQueueException
import ru.welsavia.channelone.tv1player.exceptions.StreamFormatInfoException
import ru.welsavia.channelone.tv1player.p2p.model.TeleportConfig
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo
import ru.welsavia.channelone.tv1player.player.model.MainStream
import ru.welsavia.channelone.tv1player.player.model.Stream
import ru.welsavia.channelone.tv1player.player.model.Teleport
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.StringUtils

internal object LiveInfoStreamMapper {

    @JvmStatic
    fun map(
        session: LiveStreamSession?,
        liveStreamList: LiveStreamList?,
        apiMustacheResolver: ApiMustacheResolver?,
        teleportConfig: TeleportConfig?
    ): LiveStreamInfo {
        // A null list throws StreamFormatInfoException with ErrorId.API1EM, but a null session
        // only means the URLs carry no token.
        liveStreamList ?: throw StreamFormatInfoException(ErrorId.API1EM, "Empty live stream list")

        val streamSession = session?.session

        val hlsUrls = processPlayList(liveStreamList.hls, streamSession, apiMustacheResolver, teleportConfig)
        val mpdpUrls = processPlayList(liveStreamList.mpdp, streamSession, apiMustacheResolver, teleportConfig)
        val mpdUrls = processPlayList(liveStreamList.mpd, streamSession, apiMustacheResolver, teleportConfig)

        // The check runs only after all three lists are built, so one non-empty playlist is
        // enough. A playlist of only nulls counts as empty, but an empty-string entry still yields
        // a MainStream.
        if (hlsUrls.isEmpty() && mpdpUrls.isEmpty() && mpdUrls.isEmpty()) {
            throw EmptyUrlsQueueException("Config is have no stream url")
        }

        val geo = liveStreamList.geo ?: ""
        val country = liveStreamList.country ?: ""

        // Each delta is converted with toLong() and multiplied by 1000, so 3 becomes 3000; a
        // missing value gives 0L.
        val hlsTimeStampDelta = liveStreamList.hlsTimeStampDelta?.toLong()?.times(1000) ?: 0L
        val dashTimeStampDelta = liveStreamList.dashTimeStampDelta?.toLong()?.times(1000) ?: 0L
        val clientTimeZoneDelta = liveStreamList.clientTimezoneDelta?.toLong()?.times(1000) ?: 0L

        // The mpd streams go into dashUrls and the mpdp streams into dashedUrls.
        val result = LiveStreamInfo(
            country = country,
            geo = geo,
            hlsUrls = hlsUrls,
            dashUrls = mpdUrls,
            dashedUrls = mpdpUrls,
            hlsTimeStampDelta = hlsTimeStampDelta,
            dashTimeStampDelta = dashTimeStampDelta,
            clientTimeZoneDelta = clientTimeZoneDelta
        )

        Loggi.w(result.toString())

        return result
    }

    /**
     * Returns an empty list for a null or empty playlist. Otherwise the token is appended before
     * mustache replacement, so the resolver sees the URL with the token.
     */
    private fun processPlayList(
        urls: List<String?>?,
        session: String?,
        apiMustacheResolver: ApiMustacheResolver?,
        teleportConfig: TeleportConfig?
    ): List<Stream> {
        if (urls.isNullOrEmpty()) {
            return emptyList()
        }

        // Teleport entries exist only when the teleport config has an API key, and they skip both
        // null and empty URLs. The main-stream pass below skips only nulls.
        val teleports = if (teleportConfig?.apiKey != null) {
            urls
                .filterNot { it.isNullOrEmpty() }
                .map { it!! }
                .map { StringUtils.replaceMustachesInUrl(addToken(it, session), apiMustacheResolver) }
                .map { Teleport(it) }
        } else emptyList()

        val mainStreams = urls
            .filterNotNull()
            .map { StringUtils.replaceMustachesInUrl(addToken(it, session), apiMustacheResolver) }
            .map { MainStream(it) }

        // Teleports come first, so with an API key two URLs yield four streams in this order:
        // teleport 1, teleport 2, main 1, main 2.
        return teleports + mainStreams
    }

    /**
     * Appends the session as query parameter s. Without a token the URL comes back unchanged, with
     * null becoming an empty string. An empty URL stays empty rather than turning into a bare
     * query.
     */
    private fun addToken(url: String?, token: String?): String {
        if (token.isNullOrEmpty()) {
            Loggi.w("SESSION", "Hls session value is null or empty")
            return url ?: ""
        }

        if (url.isNullOrEmpty()) {
            return ""
        }

        val sessionTokenName = "s"

        // With token abc, a.m3u8 becomes a.m3u8?s=abc, and a.m3u8?x=1 becomes a.m3u8?x=1&s=abc.
        return if (!url.contains("?")) "$url?$sessionTokenName=$token"
        else "$url&$sessionTokenName=$token"
    }
}
