/*
 * Builds tracking data from an Orbit by copying only its heartbeat URL, which may be empty after
 * OrbitMapper.
 */
package ru.welsavia.channelone.tv1player.api.mappers

import ru.welsavia.channelone.tv1player.api.model.Orbit
import ru.welsavia.channelone.tv1player.api.model.OrbitTrackingData

internal object OrbitTrackingInfoMapper {
    @JvmStatic
    fun map(orbit: Orbit): OrbitTrackingData {
        return OrbitTrackingData(
            tnsHeartbeatUrl = orbit.tnsHeartbeatUrl
        )
    }
}
