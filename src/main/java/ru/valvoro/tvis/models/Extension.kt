/*
 * Parses an extension XML node into a typed Extension value chosen by its type attribute. The
 * trimmed text is converted as that type needs: into a time value, a Uri, a flag or decoded text.
 * createFromXml produces twelve of the subclasses and has no case for the TVIS ones.
 */
package ru.valvoro.tvis.models

import android.net.Uri
import org.w3c.dom.Node
import ru.valvoro.tvis.extensions.atXPath
import ru.valvoro.tvis.extensions.decodeHtmlEntities
import ru.valvoro.tvis.extensions.decodeUrlSymbols
import ru.valvoro.tvis.extensions.text
import ru.valvoro.tvis.utils.ParseUtils.timeInterval
import ru.valvoro.tvis.utils.ParseUtils.toBool

/**
 * Because the class is sealed, a when expression over an Extension can be exhaustive without an
 * else branch.
 */
sealed class Extension {

    class StartTime(private val value: Double): Extension()
    class SkipTime(private val value: Double): Extension()
    class SkipTime2(private val value: Double): Extension()
    class LinkTxt(private val value: String): Extension()
    class IsClickable(private val value: Boolean): Extension()
    class SkipAd(val value: Uri?): Extension()
    class AddClick(val value: Uri): Extension()
    class FiveSecondPoint(private val value: Uri): Extension()
    class Exclusive(val value: Boolean): Extension()
    class CloseAct(val value: Boolean): Extension()
    class AdTitle(private val value: String): Extension()
    class CustomTracking(val value: Uri): Extension()

    class TVISNextRequestAt(val value: Long): Extension()
    class TVISDisplayAt(val value: Long): Extension()
    class TVISIFrameLeftInPlayerPercents(val value: Double): Extension()
    class TVISIFrameTopInPlayerPercents(val value: Double): Extension()
    class TVISIFrameWidthInPlayerPercents(val value: Double): Extension()
    class TVISIFrameHeightInPlayerPercents(val value: Double): Extension()

    class TVISIFrameExpandedLeftInPlayerPercents(val value: Double): Extension()
    class TVISIFrameExpandedTopInPlayerPercents(val value: Double): Extension()
    class TVISIFrameExpandedWidthInPlayerPercents(val value: Double): Extension()
    class TVISIFrameExpandedHeightInPlayerPercents(val value: Double): Extension()

    class TVISDisplayLongTime(val value: Boolean): Extension()

    companion object {

        /** Создать расширение из XML ноды  */
        fun createFromXml(node: Node): Extension? {
            // A node with no type attribute or no text yields null, and both values are trimmed
            // before use.
            val type = node.atXPath("@type")?.text()?.trim() ?: return null
            val text = node.text()?.trim() ?: return null

            // Type names match exactly and are case-sensitive, so AdTitle and CustomTracking start
            // in upper case while the others do not, and an unknown type gives null. Unparseable
            // times become 0.0. Link and title text is decoded for HTML entities first and URL
            // symbols second.
            return when (type) {
                "startTime" -> StartTime(text.timeInterval() ?: 0.0)
                "addClick" -> AddClick(Uri.parse(text))
                "skipAd" -> SkipAd(Uri.parse(text))
                "isClickable" -> IsClickable(text.toBool())
                "fiveSecondPoint" -> FiveSecondPoint(Uri.parse(text))
                "linkTxt" -> LinkTxt(text.decodeHtmlEntities().decodeUrlSymbols())
                "AdTitle" -> AdTitle(text.decodeHtmlEntities().decodeUrlSymbols())
                "closeAct" -> CloseAct(text.toBool())
                "exclusive" -> Exclusive(text.toBool())
                "CustomTracking" -> CustomTracking(Uri.parse(text))
                "skipTime2" -> SkipTime2(text.timeInterval() ?: 0.0)
                "skipTime" -> SkipTime(text.timeInterval() ?: 0.0)
                else -> null
            }
        }

    }
}
