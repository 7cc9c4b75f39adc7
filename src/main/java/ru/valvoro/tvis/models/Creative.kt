/*
 * Turns an XML creative node into one of two creative kinds. createFromXml looks for a Linear
 * child, then a NonLinearAds child, and passes the first one found to a private builder. Each
 * builder reads children and attributes through the XPath helpers and builds nested items through
 * their own factories. hasVpaid then reports whether the creative carries script content.
 */
package ru.valvoro.tvis.models

import android.net.Uri
import org.w3c.dom.Node
import ru.valvoro.tvis.extensions.atXPath
import ru.valvoro.tvis.extensions.text
import ru.valvoro.tvis.extensions.xpath
import ru.valvoro.tvis.utils.ParseUtils.timeInterval
import ru.valvoro.tvis.utils.ParseUtils.toBool
import ru.valvoro.tvis.utils.ParseUtils.toIntSafety

abstract class Creative {

    abstract fun hasVpaid(): Boolean

    class Linear (
        private val trackingEvents: List<TrackingEvent>,
        private val mediaFiles: List<MediaFile>,
        private val videoClicks: List<VideoClick>,
        private val duration: Double,
        private val adParameters: String,
        private val skipOffset: Double?
    ) : Creative() {

        /**
         * True when at least one media file parsed as a JS type; an empty media list gives false.
         */
        override fun hasVpaid(): Boolean = mediaFiles.any { it.fileType == FileType.JS }
    }

    class NonLinear(
        val width: Int,
        val height: Int,
        val scalable: Boolean,
        val trackingEvents: List<TrackingEvent>,
        val resources: List<Resource>,
        val videoClicks: List<VideoClick>,
        val videoClicksTracking: List<Uri>,
        val adParameters: String,
        val minSuggestedDuration: Int
    ) : Creative() {

        companion object {}

        /**
         * Returns true for every non-linear creative, whatever resources it holds.
         */
        override fun hasVpaid(): Boolean = true
    }

    companion object {

        /** Создать креатив из XML ноды  */
        fun createFromXml(parentNode: Node): Creative? {
            val linearNode = parentNode.atXPath("Linear")
            val nonLinearNode = parentNode.atXPath("NonLinearAds")

            // Linear wins when both children are present; when neither is present, null is
            // returned.
            return when {
                linearNode != null -> createLinear(node = linearNode)
                nonLinearNode != null -> return createNonLinear(node = nonLinearNode)
                else -> null
            }
        }

        private fun createLinear(node: Node): Linear {
            // A missing or unparseable Duration falls back to 0.0, which also makes any percentage
            // skip offset 0.0.
            val duration = node.atXPath("Duration")?.text()?.timeInterval() ?: 0.0

            val stringSkipOffset = node.attributes.getNamedItem("skipoffset")?.text() ?: ""
            // A percentage offset is a share of the duration: skipoffset 25% with a duration of
            // 40.0 gives 0.25 × 40.0 = 10.0.
            val skipOffset = if (stringSkipOffset.contains("%")) {
                val percent = stringSkipOffset.replace("%", "").toDouble() / 100.0
                duration * percent
            } else {
                // Any other text is parsed as a time value, and a null result is stored as the
                // skip offset unchanged.
                stringSkipOffset.timeInterval()
            }

            // Tracking entries that the TrackingEvent factory turns into null are dropped. Media
            // files and clicks map one to one, and VideoClicks takes every child element whatever
            // its name.
            return Linear(
                trackingEvents = node
                    .xpath("TrackingEvents/Tracking")
                    .mapNotNull { TrackingEvent.createFromXml(node = it) }
                    .toMutableList(),

                mediaFiles = node.xpath("MediaFiles/MediaFile")
                    .map { MediaFile.createFromXml(node = it) }
                    .toMutableList(),

                videoClicks = node.xpath("VideoClicks/*")
                    .map { VideoClick.createFromXml(node = it) }
                    .toMutableList(),

                duration = duration,
                adParameters = node.atXPath("AdParameters")?.text() ?: "",
                skipOffset = skipOffset
            )
        }

        private fun createNonLinear(node: Node): NonLinear {
            // Everything except the tracking events is read from the first NonLinear child. When
            // that child is absent, the resource and click lists stay empty and adParameters is
            // empty.
            val nonLinearNode = node.atXPath("NonLinear")


            // Static resources come first, in document order, and iframe resources follow. A
            // static resource takes its file type from creativeType, while an iframe resource is
            // always HTML.
            val resources = mutableListOf<Resource>()
            resources.addAll(nonLinearNode?.xpath("StaticResource").orEmpty().map {
                Resource(
                    url = it.text() ?: "",
                    fileType = FileType.parse(it.attributes.getNamedItem("creativeType")?.text())
                )
            })
            resources.addAll(nonLinearNode?.xpath("IFrameResource").orEmpty().map {
                Resource(
                    url = it.text() ?: "",
                    fileType = FileType.HTML
                )
            })

            val videoClicks = mutableListOf<VideoClick>()
            videoClicks.addAll(nonLinearNode?.xpath("NonLinearClickThrough")?.map { VideoClick.createFromXml(it) }.orEmpty())

            val videoClicksTrackings = mutableListOf<Uri>()
            // Tracking text is trimmed before parsing, so surrounding whitespace stays out of the
            // Uri.
            videoClicksTrackings.addAll(nonLinearNode?.xpath("NonLinearClickTracking")?.map { Uri.parse(it.text()?.trim()) }.orEmpty())

            // Tracking events come from the NonLinearAds node itself, not from the NonLinear
            // child. minSuggestedDuration is truncated to an Int and becomes 10 when its time
            // value does not parse.
            return NonLinear(
                trackingEvents = node
                    .xpath("TrackingEvents/Tracking")
                    .mapNotNull { TrackingEvent.createFromXml(node = it) }
                    .toMutableList(),

                resources = resources,
                videoClicks = videoClicks,
                videoClicksTracking = videoClicksTrackings,
                adParameters = nonLinearNode?.atXPath("AdParameters")?.text() ?: "",
                minSuggestedDuration = (nonLinearNode?.attributes?.getNamedItem("minSuggestedDuration")?.text() ?: "").timeInterval()?.toInt() ?: 10,
                width = (nonLinearNode?.attributes?.getNamedItem("width")?.text() ?: "").toIntSafety(),
                height = (nonLinearNode?.attributes?.getNamedItem("height")?.text() ?: "").toIntSafety(),
                scalable = (nonLinearNode?.attributes?.getNamedItem("scalable")?.text() ?: "").toBool()
            )
        }

    }
}
