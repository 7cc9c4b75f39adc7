/*
 * Immutable tracking settings. ValvoroStatisticTracker picks one list of URL templates per event,
 * sends one GET per entry, and swaps heartbeatTnsEvents through copy when an orbit brings its own
 * URL. createEmptyEventsInfo fills all 26 lists with empty lists, and for an empty list send
 * returns at once.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model

import ru.welsavia.channelone.tv1player.url.Mustache

/** The tracking config with no nulls: event URLs and heartbeat periods (ms, -1 = default). */
internal data class TrackingInfo(
    val eventsInfo: EventsInfo,
    val heartbeatPeriodMsec: Long,
    val heartbeatTnsPeriodMsec: Long,
    val adFailedTrackingSendingFrequency: Int
)

/**
 * Each list holds URL templates that still contain mustaches. An event with an empty list sends
 * nothing.
 */
internal data class EventsInfo(
    val adsErrorEvents: List<String>,
    val advertClickEvents: List<String>,
    val adBlockEndEvents: List<String>,
    val adBlockSkipEvents: List<String>,
    val adCreativeEndEvents: List<String>,
    val ipRedirectEvents: List<String>,
    val contentEndEvents: List<String>,
    val errorEvents: List<String>,
    val heartbeatEvents: List<String>,
    val heartbeatTnsEvents: List<String>,
    val initCompleteEvents: List<String>,
    val pauseStartEvents: List<String>,
    val pauseEndEvents: List<String>,
    val adCreativeStartEvents: List<String>,
    val firstAdRequestEvents: List<String>,
    val firstAdResponseEvents: List<String>,
    val lastAdCreativeEndEvents: List<String>,
    val firstAdResponseErrorEvents: List<String>,
    val firstAdExpandEvents: List<String>,
    val blackoutStartEvents: List<String>,
    val playerStartEvents: List<String>,
    val contentAndAdsErrorEvents: List<String>,
    val apiErrorEvents: List<String>,
    val adCreativeVastLoadEvents: List<String>,
    val adCreativeLoadEvents: List<String>,
    val adFailedTrackingEvents: List<String>
) {
    companion object {
        /**
         * The arguments are positional, one emptyList() per field in declaration order. A new
         * field needs another entry here.
         */
        fun createEmptyEventsInfo() = EventsInfo(
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList()
        )
    }
}

/** The values one tracking request fills in beside the shared ones. */
internal class MustacheContainer(
    val mustachesForRequest: Map<Mustache, String> = emptyMap(),
    val timeCounterMustaches: Map<Mustache, String>? = null,
    val adCounterMustaches: Map<Mustache, String>? = null
)
