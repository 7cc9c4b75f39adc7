/*
 * Pairs a tracking URL with the player event that fires it, parsed from a node whose event
 * attribute names one of the EventType constants.
 */
package ru.valvoro.models

import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.text

class TrackingEvent(val type: EventType, val trackUrl: String) {
    /**
     * Constant names must equal the event attribute exactly, because valueOf is case-sensitive.
     */
    enum class EventType {
        creativeView,
        start,
        first,
        firstQuartile,
        midpoint,
        thirdQuartile,
        complete,
        mute,
        unmute,
        pause,
        rewind,
        resume,
        fullscreen,
        expand,
        collapse,
        acceptInvitation,
        acceptInvitationLinear,
        close,
        skip,
        progress,
        closeLinear,
        exitFullscreen,
        clickTracking
    }

    companion object {
        /**
         * A missing event attribute or an unknown name such as "Start" gives null. Missing node
         * text still yields an event, with an empty URL.
         */
        fun createFromXml(node: Node): TrackingEvent? {
            val url = node.text()
                    ?.trim() ?: ""

            return node.atXPath("@event")
                    ?.text()
                    ?.let {
                        try {
                            TrackingEvent(EventType.valueOf(it), url)
                        } catch (ex: Exception) {
                            null
                        }
                    }
        }
    }
}
