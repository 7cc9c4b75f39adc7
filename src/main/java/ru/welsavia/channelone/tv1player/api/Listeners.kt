package ru.welsavia.channelone.tv1player.api

import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource
import ru.welsavia.channelone.tv1player.api.model.OrbitTrackingData
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo

/** Failures of the secondary APIs (timezone, session, whoami, EPG, schedules) for the tracker. */
interface SecondaryApiErrorListener {
    fun onParseResponseError(apiUrl: String?, e: Throwable?)

    /**
     * Gets the HTTP status code. apiUrl and e may be null when they are not known.
     */
    fun onRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?)

    /**
     * A no-op listener for when nobody tracks secondary API failures.
     */
    object Empty : SecondaryApiErrorListener {
        override fun onParseResponseError(apiUrl: String?, e: Throwable?) {}

        override fun onRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?) {}
    }
}

/** What the orbit step hands on: the chosen orbit, then the URLs to fetch the streams from. */
internal interface StreamDataCallback {
    /**
     * Called after sendSelectedOrbit, with the URLs to fetch the streams from for that orbit.
     */
    fun collectStreamData(liveStreamApiDataSource: LiveStreamApiDataSource, orbitTrackingData: OrbitTrackingData)

    fun sendSelectedOrbit(selectedOrbit: OrbitInfo)
}
