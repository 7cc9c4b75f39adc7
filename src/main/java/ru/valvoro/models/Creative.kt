/*
 * Parses the Linear element of a VAST creative node into a Linear model holding its duration, skip
 * offset, media files filtered by host, tracking events, video clicks, ad parameters and flags for
 * the media file types present. Linear keeps its tracking events and clicks in mutable lists so
 * that plusAssign can append another Linear's entries into them.
 */
package ru.valvoro.models

import android.net.Uri
import org.w3c.dom.Node
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.*

sealed class Creative {
    class Linear(
        val vastUrl: String,
        val trackingEvents: MutableList<TrackingEvent>,
        val mediaFiles: MutableList<MediaFile>,
        val videoClicks: MutableList<VideoClick>,
        val duration: Double,
        val adParameters: String,
        val hasVPAID: Boolean,
        val hasMRAID: Boolean,
        val hasVideo: Boolean,
        val skipOffset: Double?
    ) : Creative() {
        // Merges tracking events and video clicks of another linear creative; anything else is ignored
        operator fun plusAssign(other: Any) {
            if (other !is Linear) return
            trackingEvents.addAll(other.trackingEvents)
            videoClicks.addAll(other.videoClicks)
        }
    }

    companion object {

        /**
         * Returns null only when the parent has no Linear child; otherwise it returns a Linear,
         * even if every list inside it is empty.
         */
        fun createFromXml(vastUrl: String, parentNode: Node, allowedAdvertDomains: List<String>): Creative.Linear? {
            val linearElement = parentNode.atXPath("Linear") ?: return null

            // A missing Duration gives 0.0, which also turns any percentage skip offset into 0.
            val duration = linearElement.atXPath("Duration")?.text()?.timeInterval() ?: 0.0

            // A percentage is taken as a share of the duration, so "25%" with a duration of 20.0
            // gives 25 / 100 * 20 = 5.0 seconds. Any other value, or an empty string when the
            // attribute is absent, goes through timeInterval.
            val skipOffset = with(linearElement.attributes.getNamedItem("skipoffset")?.text() ?: "") {
                if (contains("%")) replace("%", "").toDouble() / 100.0 * duration
                else this.timeInterval()
            }

            // Keeps media files with a non-blank URL whose host is allowed; unparsable URLs are dropped
            val mediaFiles = linearElement.xpath("MediaFiles/MediaFile").map { MediaFile.createFromXml(it) }
                .filter { it.url.isNotBlank() }
                .mapNotNull {
                    try {
                        // A URL with no host falls through to the elvis branch and is dropped;
                        // isDomainAllowed decides whether the host matches allowedAdvertDomains.
                        Uri.parse(it.url)?.host?.let { host ->
                            if (!NetworkManager.run { host.isDomainAllowed(allowedAdvertDomains) }) {
                                return@mapNotNull null
                            } else {
                                return@mapNotNull it
                            }
                        } ?: return@mapNotNull null
                    } catch (e: Exception) {
                        // An exception drops only this media file, and parsing of the creative
                        // continues.
                        return@mapNotNull null
                    }
                }
                .toMutableList()

            // The three type flags are computed from the filtered list, so a type whose files were
            // all rejected reads false.
            return Linear(
                vastUrl = vastUrl,
                trackingEvents = linearElement.xpath("TrackingEvents/Tracking").mapNotNull { TrackingEvent.createFromXml(it) }.toMutableList(),
                mediaFiles = mediaFiles,
                videoClicks = linearElement.xpath("VideoClicks/*").map { VideoClick.createFromXml(it) }.toMutableList(),
                duration = duration,
                adParameters = linearElement.atXPath("AdParameters")?.text() ?: "",
                hasVPAID = mediaFiles.any { it.fileType == FileType.VPAID },
                hasMRAID = mediaFiles.any { it.fileType == FileType.MRAID },
                hasVideo = mediaFiles.any { it.fileType == FileType.VIDEO },
                skipOffset = skipOffset
            )
        }

    }
}
