/*
 * Supplies the string values that tracking URL placeholders are filled with: device and OS facts,
 * clocks, random numbers, identifiers and two session-scoped values. Most members are getters that
 * compute afresh on every read, so two reads can differ. Only the session id and pr are stored,
 * and they stay empty until regenerateSessionId or regeneratePR has run. replaceUniRandomMustaches
 * gives each occurrence of the per-occurrence random placeholder its own number.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model

import android.net.Uri
import android.os.Build

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.random.Random

import ru.welsavia.channelone.tv1player.BuildConfig
import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.providers.AdFoxProvider
import ru.welsavia.channelone.tv1player.providers.MediahillsProvider
import ru.welsavia.channelone.tv1player.tracker.TrackerSettings
import ru.welsavia.channelone.tv1player.url.Mustache
import ru.welsavia.channelone.tv1player.util.DeviceUtils
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.MacAddressHelper

internal object MustacheUtils {

    private var currentSessionId: String? = null
    private var currentPr: String? = null

    private const val EVENT_TYPE_LIVE = "1"
    private const val TNS_DEVICE_TYPE_ANDROID = "3"

    const val UNDEFINED_BRACKET_VALUE = "-1"
    const val NO_DATA = ""
    const val TRUE = "1"
    const val FALSE = "0"

    val deviceOS: String
        get() = DeviceUtils.getType(ValvoroSDK.getInstance()).os

    val deviceType: String
        get() = DeviceUtils.getType(ValvoroSDK.getInstance()).type

    val sdkVersion: String
        get() = Uri.encode(BuildConfig.SDK_VERSION)

    /**
     * Takes the text before the first dot of the release string, e.g. "13.1.2" gives "13"; the
     * elvis covers a null release.
     */
    val osVersionMajor: String
        get() = Uri.encode(Build.VERSION.RELEASE?.substringBefore(".")) ?: NO_DATA

    /**
     * Takes everything after the first dot, e.g. "13.1.2" gives "1.2"; a release with no dot, such
     * as "12", gives "0.0".
     */
    val osVersionMinor: String
        get() = Uri.encode(Build.VERSION.RELEASE?.substringAfter(".", "0.0")) ?: NO_DATA

    val osNameAndVersion: String
        get() = "$deviceOS ${Build.VERSION.RELEASE}"

    val deviceVendor: String
        get() = Build.MANUFACTURER ?: NO_DATA

    val deviceModel: String
        get() = Build.MODEL ?: NO_DATA

    /**
     * Raw offset converted to seconds, without daylight saving, e.g. UTC+3 gives "10800".
     */
    val timeZoneOffset: String
        get() = (TimeZone.getDefault().rawOffset / 1000).toString()

    val tnsDeviceType: String
        get() = TNS_DEVICE_TYPE_ANDROID

    val timestamp: String
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
            .format(Calendar.getInstance().time)

    val userId: String
        get() = TrackerSettings.getUserId() ?: NO_DATA

    /**
     * A fresh random UUID on every read, so no two reads match.
     */
    val sId: String
        get() = UUID.randomUUID().toString()

    /**
     * Epoch seconds, from integer division of the epoch milliseconds.
     */
    val currentUserTime: String
        get() = (Calendar.getInstance().timeInMillis / 1000).toString()

    val currentUserTimeMsec: String
        get() = (Calendar.getInstance().timeInMillis).toString()

    /**
     * Formats the given epoch millisecond value with the same pattern as timestamp.
     */
    fun getPlayHead(frameTimestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
            .format(frameTimestamp)

    val pageUrl: String
        get() = "0"

    val eventType: String
        get() = EVENT_TYPE_LIVE

    val applicationID: String
        get() = try {
            // Falls back to an empty string when the SDK instance or its context is null; any
            // exception is logged and also yields an empty string.
            Uri.encode(ValvoroSDK.getInstance()?.applicationContext?.packageName ?: "")
        } catch (e: Exception) {
            Loggi.e("GET_APPLICATION_ID_ERROR: ", e)
            ""
        }

    val cacheBusting: String
        get() {
            // Eight signed random ints are concatenated, so the result may contain minus signs and
            // its length varies from read to read.
            return (0 until 8).map { Random.nextInt() }.joinToString(separator = "")
        }

    /**
     * Drawn from 1 up to Int.MAX_VALUE - 1, so it is always positive.
     */
    val randomU32Int: String
        get() = Random.nextInt(1, Int.MAX_VALUE).toString()

    @JvmStatic
    val eid3: String
        get() {
            // Builds "dvtp:3:adid:<user id>:mac:<mac>", with an empty user id segment when none is
            // set, and logs the result before returning it.
            return StringBuilder().apply {
                append("dvtp:")
                append(tnsDeviceType)
                append(":adid:")
                append(userId)
                append(":mac:")
                append(deviceMac)
            }.toString().also { eid -> Loggi.d("EID_3", "eid3 is: $eid") }
        }

    private val deviceMac: String
        get() = MacAddressHelper.getMacAddress()

    /**
     * Null when the SDK instance or its application context is null.
     */
    val lpdid: String?
        get() = ValvoroSDK.getInstance()?.applicationContext?.let { AdFoxProvider.getLpdid(it) }

    val sessionId: String
        get() = currentSessionId ?: NO_DATA

    @get:JvmName("getPR")
    val pr: String
        get() = currentPr ?: NO_DATA

    val ifaType: String
        get() = "sessionid"

    fun regenerateSessionId() {
        // Current epoch milliseconds followed directly by a random positive int, with no separator
        // between them.
        currentSessionId = Date().time.toString() + randomU32Int
    }

    fun regeneratePR() {
        // Replaces pr with a new random positive int, which stays until the next call.
        currentPr = randomU32Int
    }

    val ages: String
        get() = ValvoroSDK.getInstance()?.let { MediahillsProvider.getAges(it) } ?: NO_DATA

    val genders: String
        get() = ValvoroSDK.getInstance()?.let { MediahillsProvider.getGenders(it) } ?: NO_DATA

    fun replaceRandomMustachesFromParams(params: MutableMap<String, String>) {
        // Only the values of existing keys are overwritten, so the map's key set does not change
        // while it is being iterated.
        params.entries.forEach { param ->
            params[param.key] = replaceUniRandomMustaches(param.value)
        }
    }

    fun replaceUniRandomMustaches(url: String): String {
        var uni = url
        var oldValue: String
        val uniMustacheKey: String = Mustache.INSTANT_RAND_U32INT_UNI.mustacheKey

        // Each occurrence gets its own random value, so replace them one at a time
        do {
            oldValue = uni
            // randomU32Int is re-read on each pass and matching ignores case; the loop stops once
            // a pass changes nothing, e.g. a URL with three occurrences takes four passes.
            uni = uni.replaceFirst(uniMustacheKey, MustacheUtils.randomU32Int, true)
        } while (uni != oldValue)

        return uni
    }

}
