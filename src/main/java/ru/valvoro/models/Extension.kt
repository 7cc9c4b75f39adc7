/*
 * Models ad extension entries as a closed set of typed values, each subclass carrying one parsed
 * datum. The companion's createFromXml reads an extension node's type attribute and trimmed text
 * and picks a subclass by the exact type string. It converts the text with the String helpers from
 * ExtensionKt (timeInterval, toBool), with Uri.parse or with JSON parsing. A missing attribute or
 * text, an unknown type or a failing AdTune parse yields null, so callers must expect absent
 * extensions. AdTitle keeps its parsed JSON fields private and exposes them only through
 * makeAdTitle.
 */
package ru.valvoro.models

import android.net.Uri
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.decodeHtmlEntities
import ru.valvoro.extensions.decodeUrlSymbols
import ru.valvoro.extensions.text

sealed class Extension {
    /// Data: Double в секундах
    class StartTime(val value: Double) : Extension()
    /// Data: String
    class BannerId(val bannerId: String) : Extension()
    /// Data: Uri
    class AddClick(val value: Uri) : Extension()
    /// Data: Bool
    class IsClickable(val value: Boolean) : Extension()
    /// Data: Uri
    class FiveSecondPoint(val value: Uri) : Extension()
    /// Data: String
    class LinkTxt(val value: String) : Extension()
    /// Data: Double в секундах
    class SkipTime2(val value: Double) : Extension()
    /// Data: Double в секундах
    class SkipTime(val value: Double) : Extension()
    /// Data: Bool
    class CloseAct(val value: Boolean) : Extension()
    /// Data: Uri
    class SkipAd(val value: Uri?) : Extension()
    /// Data: Bool
    class Exclusive(val value: Boolean) : Extension()
    /// Data: Uri
    class CustomTracking(val value: Uri) : Extension()
    /// Data: String
    class AdTitle(value: String) : Extension() {
        /**
         * Defaults to 1 so the label shows unless the JSON says otherwise; only exactly 1 enables
         * it.
         */
        private var show: Int = 1
        private var domain: String = ""
        private var socialAdvertising: Int = 0

        /**
         * A parse failure restores all three defaults, which makes makeAdTitle return the plain
         * "Реклама" label.
         */
        init {
            try {
                val jsonObject = JSONObject(value)
                show = jsonObject.optInt("show", 1)
                domain = jsonObject.optString("domain")
                socialAdvertising = jsonObject.optInt("socialAdvertising")
            } catch (ex: JSONException) {
                show = 1
                domain = ""
                socialAdvertising = 0
            }
        }
        /**
         * Worked cases: {"domain":"shop"} gives "shop"; {} gives "Реклама";
         * {"socialAdvertising":1} gives "Соцреклама"; {"show":0} gives an empty string.
         */
        fun makeAdTitle(): String {
            // Holds at most one entry, so the join yields either that entry or an empty string.
            val adTitle = mutableListOf<String>()
            if (show == 1) {
                if (socialAdvertising == 0) {
                    adTitle.add(if (domain.isEmpty()) "Реклама" else domain)
                } else {
                    adTitle.add("Соцреклама")
                }
            }
            return adTitle.joinToString(" ")
        }
    }

    /// Data: Bool, String, String
    class AdTune(val show: Boolean, val token: String, val advertiserInfo: String) : Extension()

    //TVIS
    class TVISNextRequestAt(private val value: Long) : Extension()
    class TVISDisplayAt(private val value: Long) : Extension()
    class TVISIFrameTopInPlayerPercents(private val value: Double) : Extension()
    class TVISIFrameLeftInPlayerPercents(private val value: Double) : Extension()
    class TVISIFrameWidthInPlayerPercents(private val value: Double) : Extension()
    class TVISIFrameHeightInPlayerPercents(private val value: Double) : Extension()
    class TVISIFrameExpandedWidthInPlayerPercents(private val value: Double) : Extension()
    class TVISIFrameExpandedHeightInPlayerPercents(private val value: Double) : Extension()
    class TVISIFrameExpandedTopInPlayerPercents(private val value: Double) : Extension()
    class TVISIFrameExpandedLeftInPlayerPercents(private val value: Double) : Extension()

    companion object {
        /**
         * Returns null when the type attribute or the node text is missing. Timing values that
         * fail to parse become 0.0; for example, startTime "00:00:05" becomes 5.0.
         */
        fun createFromXml(node: Node): Extension? {
            val type = node.atXPath("@type")
                    ?.text()
                    ?.trim() ?: return null
            val text = node.text()
                    ?.trim() ?: return null
            // Type strings are matched case-sensitively: "CustomTracking", "AdTitle" and "AdTune"
            // are capitalized, while the rest start lowercase.
            return when (type) {
                "startTime" -> StartTime(value = text.timeInterval() ?: 0.0)
                "bannerId" -> BannerId(text.decodeHtmlEntities().decodeUrlSymbols())
                "addClick" -> AddClick(value = Uri.parse(text))
                "isClickable" -> IsClickable(value = text.toBool())
                "fiveSecondPoint" -> FiveSecondPoint(value = Uri.parse(text))
                "linkTxt" -> LinkTxt(value = text.decodeHtmlEntities().decodeUrlSymbols())
                "skipTime2" -> SkipTime2(value = text.timeInterval() ?: 0.0)
                "skipTime" -> SkipTime(value = text.timeInterval() ?: 0.0)
                "closeAct" -> CloseAct(value = text.toBool())
                "skipAd" -> SkipAd(value = Uri.parse(text))
                "exclusive" -> Exclusive(value = text.toBool())
                "CustomTracking" -> CustomTracking(value = Uri.parse(text))
                "AdTitle" -> AdTitle(value = text.decodeHtmlEntities().decodeUrlSymbols())
                "AdTune" -> try {
                    // Unlike AdTitle, any exception here drops the whole extension instead of
                    // falling back to defaults; show is true only when the JSON holds show 1.
                    val jsonObject = JSONObject(text.decodeHtmlEntities().decodeUrlSymbols())
                    AdTune(
                            show = jsonObject.optInt("show", 0) == 1,
                            token = jsonObject.optString("token") ?: "",
                            advertiserInfo = jsonObject.optString("advertiserInfo") ?: "")
                } catch (ex: Exception) {
                    null
                }
                else -> null
            }
        }
    }
}
