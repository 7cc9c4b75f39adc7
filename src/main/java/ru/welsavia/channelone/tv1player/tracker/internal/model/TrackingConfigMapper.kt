/*
 * Turns the optional tracking section of a configuration into TrackingInfo. Event URL lists are
 * copied without empty entries, and heartbeat periods are converted from seconds to milliseconds.
 * A missing config, or a missing events block, yields empty event lists. A missing config also
 * gets -1 periods and the default failed-tracking frequency.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model

import ru.welsavia.channelone.tv1player.api.entries.Events
import ru.welsavia.channelone.tv1player.api.entries.Tracking
import ru.welsavia.channelone.tv1player.player.DefaultValues

internal object TrackingConfigMapper {

    @JvmStatic
    fun mapConfigToInfo(trackingConfig: Tracking?): TrackingInfo =
        when (trackingConfig) {
            // -1 marks a heartbeat period as absent, the same value mapPeriod returns for
            // non-positive input.
            null -> TrackingInfo(
                eventsInfo = EventsInfo.createEmptyEventsInfo(),
                heartbeatPeriodMsec = -1L,
                heartbeatTnsPeriodMsec = -1L,
                adFailedTrackingSendingFrequency = DefaultValues.AD_TRACKING_FAILED_SENDING_FREQUENCY
            )
            else -> {
                TrackingInfo(
                    eventsInfo = mapEvents(trackingConfig.events),
                    heartbeatPeriodMsec = mapPeriod(trackingConfig.heartbeatPeriodSec),
                    heartbeatTnsPeriodMsec = mapPeriod(trackingConfig.heartbeatTnsPeriodSec),
                    adFailedTrackingSendingFrequency = trackingConfig.adTrackingFailedSendingFrequency
                )
            }
        }

    fun mapEvents(events: Events?): EventsInfo {
        if (events == null) return EventsInfo.createEmptyEventsInfo()
        // Several targets are fed from source lists with different names, e.g. ipRedirectEvents
        // from adRequestNoWrapper and playerStartEvents from firstPlayOrAd, so renaming either
        // side must keep these pairs aligned.
        return EventsInfo(
            adsErrorEvents = events.adsError.normalizeUrls(),
            advertClickEvents = events.advertClick.normalizeUrls(),
            adBlockEndEvents = events.adBlockEnd.normalizeUrls(),
            adBlockSkipEvents = events.adBlockSkip.normalizeUrls(),
            adCreativeEndEvents = events.creativeEnd.normalizeUrls(),
            ipRedirectEvents = events.adRequestNoWrapper.normalizeUrls(),
            contentEndEvents = events.contentEnd.normalizeUrls(),
            errorEvents = events.error.normalizeUrls(),
            heartbeatEvents = events.heartbeat.normalizeUrls(),
            heartbeatTnsEvents = events.heartbeatTns.normalizeUrls(),
            initCompleteEvents = events.initComplete.normalizeUrls(),
            pauseStartEvents = events.pauseStart.normalizeUrls(),
            pauseEndEvents = events.pauseEnd.normalizeUrls(),
            adCreativeStartEvents = events.creativeStart.normalizeUrls(),
            firstAdRequestEvents = events.tvisRequest.normalizeUrls(),
            firstAdResponseEvents = events.tvisCreativeStart.normalizeUrls(),
            lastAdCreativeEndEvents = events.tvisCreativeEnd.normalizeUrls(),
            firstAdResponseErrorEvents = events.tvisError.normalizeUrls(),
            firstAdExpandEvents = events.tvisCreativeExpanded.normalizeUrls(),
            blackoutStartEvents = events.blackoutStart.normalizeUrls(),
            playerStartEvents = events.firstPlayOrAd.normalizeUrls(),
            contentAndAdsErrorEvents = events.streamFail.normalizeUrls(),
            apiErrorEvents = events.apiError.normalizeUrls(),
            adCreativeVastLoadEvents = events.adCreativeVastLoaded.normalizeUrls(),
            adCreativeLoadEvents = events.adCreativeLoaded.normalizeUrls(),
            adFailedTrackingEvents = events.adTrackingFailed.normalizeUrls()
        )
    }

    /**
     * Returns a new list in every case: a null list becomes empty, and empty or null entries are
     * dropped while order is kept, e.g. ["a", "", "b"] gives ["a", "b"].
     */
    private fun List<String>?.normalizeUrls(): List<String> {
        val normalizedEvents = mutableListOf<String>()
        this?.forEach { event ->
            if (!event.isNullOrEmpty()) {
                normalizedEvents.add(event)
            }
        }
        return normalizedEvents
    }

    /**
     * Positive seconds become milliseconds, e.g. 30 gives 30000; zero or a negative value gives
     * -1.
     */
    private fun mapPeriod(periodInSec: Int): Long = periodInSec.takeIf { it > 0 }?.times(1000L) ?: -1L
}
