/*
 * Turns a tracking element into a TrackingEvent that pairs an EventType with the element's trimmed
 * text as URL, or gives null when the event cannot be mapped.
 */
package ru.valvoro.tvis.models

import org.w3c.dom.Node
import ru.valvoro.tvis.extensions.atXPath
import ru.valvoro.tvis.extensions.text

class TrackingEvent(
  val type: EventType,
  val trackUrl: String
) {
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
    fun createFromXml(node: Node): TrackingEvent? {
      val url = node.text()?.trim() ?: ""
      val event = node.atXPath("@event")?.text()
      return try {
        // valueOf needs the exact constant name, case included; a missing @event fails the !! and
        // a name such as "FirstQuartile" throws, and both are caught to return null.
        EventType.valueOf(event!!)?.let {
          TrackingEvent(it, url)
        }
      } catch (e: Exception) {
        return null
      }
    }
  }
}
