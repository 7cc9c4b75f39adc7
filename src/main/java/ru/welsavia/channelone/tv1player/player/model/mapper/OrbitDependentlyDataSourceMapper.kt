/*
 * Copies the ad injection schedule URL and the ad restrictions API URL from the API data source
 * into an OrbitDependentlyDataSource, leaving both values as they are.
 */
package ru.welsavia.channelone.tv1player.player.model.mapper

import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource
import ru.welsavia.channelone.tv1player.player.model.OrbitDependentlyDataSource

internal object OrbitDependentlyDataSourceMapper {

    @JvmStatic
    fun map(liveStreamApiDataSource: LiveStreamApiDataSource) = OrbitDependentlyDataSource(
        adInjectionsScheduleUrl = liveStreamApiDataSource.adInjectionsScheduleUrl,
        adRestrictionsApiUrl = liveStreamApiDataSource.adRestrictionsApiUrl
    )
}
