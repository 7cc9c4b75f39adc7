/*
 * Fills tracking URL placeholders in a fixed order. It first uses a per-instance map of player and
 * device values, then the maps a MustacheContainer carries, then replaces per-occurrence random
 * placeholders and finally strips any that remain. The map is seeded once at construction from
 * MustacheUtils, so values such as SID stay fixed until a setter replaces them. Event time, the
 * shared random value and the program ids are refreshed on each createValidUrl call. Time counter
 * timers are reset through TimeCountsResolver whenever their placeholder is consumed.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model

import android.net.Uri

import java.util.EnumMap

import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.tracker.internal.TimeCountsResolver
import ru.welsavia.channelone.tv1player.url.Mustache
import ru.welsavia.channelone.tv1player.util.Loggi

internal class TrackingMustacheResolver(private var timeCountsResolver: TimeCountsResolver) {
    /**
     * EnumMap iterates in the enum's declaration order, which fixes the order of replacement
     * within this map.
     */
    private val deviceDependentlyMustaches = initDeviceDependentlyMustaches()

    private fun initUnknownOrNoDataMustaches(url: String): String {
        // Removes every match of the pattern held by UNKNOWN_MUSTACHE's key, so placeholders not
        // filled by the earlier steps end up empty.
        val regex = Mustache.UNKNOWN_MUSTACHE.mustacheKey.toRegex()
        return regex.replace(url, "")
    }

    private fun initDeviceDependentlyMustaches(): MutableMap<Mustache, String> {
        return EnumMap<Mustache, String>(Mustache::class.java).apply {
            put(Mustache.USER_OS_NAME, MustacheUtils.deviceOS)
            put(Mustache.SDK_VERSION, MustacheUtils.sdkVersion)
            put(Mustache.USER_OS_VER_MAJOR, MustacheUtils.osVersionMajor)
            put(Mustache.USER_OS_VER_MINOR, MustacheUtils.osVersionMinor)
            put(Mustache.DEVICE_VENDOR, MustacheUtils.deviceVendor)
            put(Mustache.DEVICE_MODEL, MustacheUtils.deviceModel)
            put(Mustache.CLIENT_TIME_ZONE_OFFSET, MustacheUtils.timeZoneOffset)
            // Read only once here, so SID keeps this UUID for the life of the resolver.
            put(Mustache.SID, MustacheUtils.sId)
            put(Mustache.UID, MustacheUtils.userId)
            put(Mustache.APPLICATION_ID, MustacheUtils.applicationID)
            put(Mustache.TNS_DEVICE_TYPE, MustacheUtils.tnsDeviceType)
            put(Mustache.DEVICE_TYPE, MustacheUtils.deviceType)
            put(Mustache.EVENT_TYPE, MustacheUtils.eventType)
            put(Mustache.WAS_BLACKOUTED, MustacheUtils.FALSE)
            put(Mustache.WAS_GEOBLOCKED, MustacheUtils.FALSE)
            put(Mustache.PIP, MustacheUtils.FALSE)
            put(Mustache.IS_SUBTITLES_ENABLED, MustacheUtils.FALSE)
            // Seeds the stream timestamps with the construction time until setTimestampMustache
            // and setTimestampMsecMustache overwrite them.
            put(Mustache.STREAM_TS, MustacheUtils.currentUserTime)
            put(Mustache.STREAM_TS_MSEC, MustacheUtils.currentUserTimeMsec)
            put(Mustache.DRM, MustacheUtils.FALSE)
        }
    }

    /**
     * Holds the instance lock while it refreshes the per-request entries and walks the map, so two
     * calls to it do not interleave.
     */
    @Synchronized
    fun createValidUrl(
        mustacheContainer: MustacheContainer,
        currentProgram: Program,
        urlWithMustaches: String
    ): String {
        var url = urlWithMustaches

        // Runs before the map is applied, so this URL gets the event time and random value of this
        // request.
        initCurrentRequestMustaches(currentProgram)

        // Every entry is applied whether or not its key occurs; values are URI-encoded and keys
        // match case-insensitively. Earlier maps win for a key present in several, since later
        // passes find it already replaced.
        deviceDependentlyMustaches.forEach { (mustache, value) ->
            val encodedValue = Uri.encode(value)
            url = url.replace(mustache.mustacheKey, encodedValue, ignoreCase = true)
        }

        mustacheContainer.timeCounterMustaches?.forEach { (mustache, value) ->
            if (url.contains(mustache.mustacheKey, ignoreCase = true)) {
                val encodedValue = Uri.encode(value)
                url = url.replace(mustache.mustacheKey, encodedValue, ignoreCase = true)
                timeCountsResolver.resetTimer(mustache)
            }
        }

        mustacheContainer.adCounterMustaches?.forEach { (mustache, value) ->
            if (url.contains(mustache.mustacheKey, ignoreCase = true)) {
                val encodedValue = Uri.encode(value)
                url = url.replace(mustache.mustacheKey, encodedValue, ignoreCase = true)
            }
        }

        // Request-specific values are applied last among the maps, and unconditionally.
        mustacheContainer.mustachesForRequest.forEach { (mustache, value) ->
            val encodedValue = Uri.encode(value)
            url = url.replace(mustache.mustacheKey, encodedValue, ignoreCase = true)
        }

        // Runs after all maps, so stripping of leftover placeholders happens only at the very end.
        val uniRandomUrl = MustacheUtils.replaceUniRandomMustaches(url)

        return initUnknownOrNoDataMustaches(uniRandomUrl)
    }

    fun setTimestampMustache(timestamp: String) {
        // A value that does not parse as a Long, or that is "0", stops initProgramMustaches from
        // updating the program ids.
        deviceDependentlyMustaches[Mustache.STREAM_TS] = timestamp
    }

    fun setTimestampMsecMustache(timestamp: String) {
        deviceDependentlyMustaches[Mustache.STREAM_TS_MSEC] = timestamp
    }

    fun setBitrate(bitrate: Int) {
        deviceDependentlyMustaches[Mustache.BITRATE] = bitrate.toString()
    }

    fun setDrmSystem(system: String) {
        deviceDependentlyMustaches[Mustache.DRM_SYSTEM_NAME] = system
    }

    fun hasDrm(hasDrm: Boolean) {
        deviceDependentlyMustaches[Mustache.DRM] =
            if (hasDrm) MustacheUtils.TRUE else MustacheUtils.FALSE
    }

    fun setWasBlackoutedMustache(isBlackouted: Boolean) {
        deviceDependentlyMustaches[Mustache.WAS_BLACKOUTED] =
            if (isBlackouted) MustacheUtils.TRUE else MustacheUtils.FALSE
    }

    fun setWasGeoblocked(isGeoblocked: Boolean) {
        deviceDependentlyMustaches[Mustache.WAS_GEOBLOCKED] =
            if (isGeoblocked) MustacheUtils.TRUE else MustacheUtils.FALSE
    }

    fun setStreamFormat(streamFormat: String) {
        deviceDependentlyMustaches[Mustache.STREAM_FORMAT] = streamFormat
    }

    fun setCdnDomain(cdnDomain: String) {
        deviceDependentlyMustaches[Mustache.CDN] = cdnDomain
    }

    fun setStreamPath(path: String) {
        deviceDependentlyMustaches[Mustache.STREAM_PATH] = path
    }

    fun setSdkConfigUrl(sdkConfigUrl: String) {
        deviceDependentlyMustaches[Mustache.SDK_CONFIG_URL] = sdkConfigUrl
    }

    fun setPipAttribute(isPip: Boolean) {
        deviceDependentlyMustaches[Mustache.PIP] = if (isPip) MustacheUtils.TRUE else MustacheUtils.FALSE
    }

    fun setSubtitlesAttribute(isSubtitlesEnabled: Boolean) {
        deviceDependentlyMustaches[Mustache.IS_SUBTITLES_ENABLED] =
            if (isSubtitlesEnabled) MustacheUtils.TRUE else MustacheUtils.FALSE
    }

    fun setIsFullscreen(isFullscreen: Boolean) {
        deviceDependentlyMustaches[Mustache.IS_FULLSCREEN_MODE] =
            if (isFullscreen) MustacheUtils.TRUE else MustacheUtils.FALSE
    }

    fun setEpgId(epgId: String) {
        deviceDependentlyMustaches[Mustache.EPG_ID] = epgId
    }

    fun setStartMidRollSlotTime(startMidRollSlotTime: Long) {
        deviceDependentlyMustaches[Mustache.AD_MARKUP_BEGIN_TS_MSEC] =
            startMidRollSlotTime.toString()
    }

    fun clearStartMidRollStartTime() {
        // Sets an empty string, so the placeholder is replaced with nothing instead of waiting for
        // the final strip.
        deviceDependentlyMustaches[Mustache.AD_MARKUP_BEGIN_TS_MSEC] = MustacheUtils.NO_DATA
    }

    private fun initCurrentRequestMustaches(program: Program) {
        deviceDependentlyMustaches[Mustache.EVENT_TS] = MustacheUtils.currentUserTime
        deviceDependentlyMustaches[Mustache.EVENT_TS_MSEC] = MustacheUtils.currentUserTimeMsec
        deviceDependentlyMustaches[Mustache.ADV_ID] = MustacheUtils.NO_DATA
        // One random value shared by every occurrence in this URL, unlike the per-occurrence
        // placeholder handled by replaceUniRandomMustaches.
        deviceDependentlyMustaches[Mustache.INSTANT_RAND_U32INT] = MustacheUtils.randomU32Int

        initProgramMustaches(program)
    }

    private fun initProgramMustaches(program: Program) {
        // A missing or non-numeric STREAM_TS counts as 0, e.g. "abc" logs a warning and gives 0.
        val streamTS = try {
            deviceDependentlyMustaches[Mustache.STREAM_TS]?.toLong() ?: 0L
        } catch (parseException: NumberFormatException) {
            Loggi.w("Timestamp parsing error")
            0L
        }
        // With a zero stream timestamp the program id entries are left as they were, which may be
        // an earlier program's ids or nothing at all.
        if (streamTS == 0L) return

        deviceDependentlyMustaches[Mustache.PROJECT_ID] = program.projectId
        deviceDependentlyMustaches[Mustache.SEASON_ID] = program.seasonId
        deviceDependentlyMustaches[Mustache.PROGRAMME_ID] = program.programmeId
    }
}
