/*
 * Fills placeholder keys in ad URLs with device and tracking values. An EnumMap built once from
 * the Context maps each Bracket to its text. setFrameTimestamp updates the play head entry, and
 * each prepareUrl call refreshes the timestamp and cache-busting entries before substituting.
 * Values are URI-encoded, and keys are matched ignoring case.
 */
package ru.valvoro.tvis.brackets

import android.content.Context
import android.net.Uri
import java.util.EnumMap
import ru.welsavia.channelone.tv1player.url.Bracket
import ru.welsavia.channelone.tv1player.url.Bracket.*
import ru.valvoro.tvis.utils.TrackingUtils.SDKVersion
import ru.valvoro.tvis.utils.TrackingUtils.applicationID
import ru.valvoro.tvis.utils.TrackingUtils.cacheBusting
import ru.valvoro.tvis.utils.TrackingUtils.deviceModel
import ru.valvoro.tvis.utils.TrackingUtils.deviceVendor
import ru.valvoro.tvis.utils.TrackingUtils.getPlayHead
import ru.valvoro.tvis.utils.TrackingUtils.ifaType
import ru.valvoro.tvis.utils.TrackingUtils.osVersionMajor
import ru.valvoro.tvis.utils.TrackingUtils.osVersionMinor
import ru.valvoro.tvis.utils.TrackingUtils.pageUrl
import ru.valvoro.tvis.utils.TrackingUtils.timestamp
import ru.valvoro.tvis.utils.TrackingUtils.getUserId

class AdBracketsResolver(context: Context) {

    /**
     * This map is mutable because the play head, timestamp and cache-busting entries are rewritten
     * after construction.
     */
    private val deviceDependentlyBrackets: MutableMap<Bracket, String> = initDeviceDependentlyBrackets(context)

    /**
     * Here bracketKey is used as a regex pattern, unlike the literal, case-insensitive replace in
     * prepareUrl, and each match is deleted.
     */
    private fun initUnknownOrNoDataMustaches(replaceTarget: String): String =
        replaceTarget.replace(Regex(UNKNOWN_BRACKET.bracketKey), "")

    fun setFrameTimestamp(frameTimestamp: Long) {
        deviceDependentlyBrackets[MEDIAPLAYHEAD] = getPlayHead(frameTimestamp)
    }

    private fun updateDynamicVars() {
        deviceDependentlyBrackets[TIMESTAMP] = timestamp
        deviceDependentlyBrackets[CACHEBUSTING] = cacheBusting
    }

    private fun initDeviceDependentlyBrackets(context: Context): MutableMap<Bracket, String> =
        EnumMap<Bracket, String>(Bracket::class.java).apply {
            put(USER_OS_NAME, "Android")
            put(USER_OS_VER_MAJOR, osVersionMajor)
            put(USER_OS_VER_MINOR, osVersionMinor)
            put(DEVICE_VENDOR, deviceVendor)
            put(DEVICE_MODEL, deviceModel)
            put(IFA, getUserId(context))
            put(IFATYPE, ifaType)
            put(PAGEURL, pageUrl)
            put(APPBUNDLE, context.applicationID)
            put(TVIS_SDK_VERSION, SDKVersion)
            // These brackets get a fixed -1, which passes through Uri.encode unchanged.
            put(CLIENTUA, "-1")
            put(DOMAIN, "-1")
            put(VASTVERSIONS, "-1")
            put(APIFRAMEWORKS, "-1")
            put(PLAYERSIZE, "-1")
            put(USER_BROWSER, "-1")
            put(USER_BROWSER_VER_MAJOR, "-1")
            put(USER_BROWSER_VER_MINOR, "-1")
            put(EXPAND_BUTTON_KEY_CODE, "-1")
        }

    @Synchronized
    fun prepareUrl(urlWithMustaches: String): String {
        // This refresh runs on every call, so each prepared URL carries a fresh timestamp and
        // cache-busting value.
        updateDynamicVars()
        var url = urlWithMustaches
        deviceDependentlyBrackets.forEach { (bracket, value) ->
            val completeValue = Uri.encode(value)
            url = url.replace(bracket.bracketKey, completeValue, true)
        }
        // This runs after substitution, so the pattern sees the URL with every mapped bracket
        // already replaced.
        return initUnknownOrNoDataMustaches(url)
    }
}
