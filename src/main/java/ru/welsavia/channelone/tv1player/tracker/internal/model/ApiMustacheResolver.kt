/*
 * Fills the mustaches of config and API URLs. setCustomCdnDomain and setConfigCheckSum keep two
 * values that are set from outside, and values() adds device, app, session and time data each time
 * it is read. createValidUrl replaces the known mustaches in the map's order, then the random
 * mustaches, and finally removes whatever still matches the unknown-mustache pattern.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model

import android.net.Uri
import ru.welsavia.channelone.tv1player.url.Mustache

/**
 * Fills the mustaches of the config and API URLs (device, app, session, CDN, config checksum);
 * mustaches it has no value for are removed.
 */
class ApiMustacheResolver {
    /**
     * While null, the mustache is filled with MustacheUtils.NO_DATA. The checksum below works the
     * same way.
     */
    private var customCdnDomain: String? = null
    private var configCheckSum: String? = null

    fun setCustomCdnDomain(cdnDomain: String) {
        customCdnDomain = cdnDomain
    }

    fun setConfigCheckSum(checkSum: String) {
        configCheckSum = checkSum
    }

    fun createValidUrl(url: String?): String {
        // A null URL gives an empty string.
        var result = url ?: return ""
        values().forEach { (mustache, value) ->
            if (result.contains(mustache.mustacheKey, ignoreCase = true)) {
                // Matching ignores case, and the value goes through Uri.encode. For example, "/"
                // becomes %2F and a space becomes %20.
                result = result.replace(mustache.mustacheKey, Uri.encode(value), ignoreCase = true)
            }
        }
        result = MustacheUtils.replaceUniRandomMustaches(result)
        // Mustaches with no value are removed, so no placeholder reaches the server.
        return Mustache.UNKNOWN_MUSTACHE.mustacheKey.toRegex().replace(result, "")
    }

    /**
     * A new linked map is built on every call, so each MustacheUtils property is read at that
     * moment and replaced in this order.
     */
    private fun values(): Map<Mustache, String> = linkedMapOf(
        Mustache.CUSTOM_CDN_DOMAIN to (customCdnDomain ?: MustacheUtils.NO_DATA),
        Mustache.CONFIG_CHECKSUM_SHA256 to (configCheckSum ?: MustacheUtils.NO_DATA),
        Mustache.SDK_VERSION to MustacheUtils.sdkVersion,
        Mustache.USER_OS_NAME to MustacheUtils.deviceOS,
        Mustache.USER_OS_VER_MAJOR to MustacheUtils.osVersionMajor,
        Mustache.USER_OS_VER_MINOR to MustacheUtils.osVersionMinor,
        Mustache.OS_NAME_AND_VERSION to MustacheUtils.osNameAndVersion,
        Mustache.DEVICE_TYPE to MustacheUtils.deviceType,
        Mustache.DEVICE_VENDOR to MustacheUtils.deviceVendor,
        Mustache.DEVICE_MODEL to MustacheUtils.deviceModel,
        Mustache.APPLICATION_ID to MustacheUtils.applicationID,
        Mustache.STREAMING_SERVICE_APP_ID to MustacheUtils.applicationID,
        Mustache.UID to MustacheUtils.userId,
        Mustache.SESSION_ID to MustacheUtils.sessionId,
        Mustache.PR to MustacheUtils.pr,
        Mustache.CLIENT_TIME_ZONE_OFFSET to MustacheUtils.timeZoneOffset,
        Mustache.EVENT_TS to MustacheUtils.currentUserTime,
        Mustache.EVENT_TS_MSEC to MustacheUtils.currentUserTimeMsec,
        Mustache.INSTANT_RAND_U32INT to MustacheUtils.randomU32Int,
        Mustache.ADFOX_EID3 to MustacheUtils.eid3,
        Mustache.LPD_ID to (MustacheUtils.lpdid ?: MustacheUtils.NO_DATA),
        Mustache.MEMBERS_AGE to MustacheUtils.ages,
        Mustache.MEMBERS_GENDER to MustacheUtils.genders
    )
}
