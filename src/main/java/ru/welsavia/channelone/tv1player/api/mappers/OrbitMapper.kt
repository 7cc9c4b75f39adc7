/*
 * Converts a nullable API orbit record into a non-null Orbit. Missing strings become empty
 * strings, missing lists become empty lists, null list items are dropped, and a missing epgId
 * becomes -1.
 */
package ru.welsavia.channelone.tv1player.api.mappers

import ru.welsavia.channelone.tv1player.api.entries.OrbitApiModel
import ru.welsavia.channelone.tv1player.api.model.Orbit

internal object OrbitMapper {
    @JvmStatic
    fun map(orbitApiModel: OrbitApiModel): Orbit {
        return Orbit(
            streamsApiUrl = orbitApiModel.streamsApiUrl ?: "",
            streamsApiV2Url = orbitApiModel.streamsApiV2Url ?: "",
            timezones = orbitApiModel.timezones.mapStrings(),
            restrictionsApiUrl = orbitApiModel.restrictionsApiUrl ?: "",
            epgApiUrl = orbitApiModel.epgApiUrl ?: "",
            adInjectionsUrl = orbitApiModel.adInjectionsUrl ?: "",
            title = orbitApiModel.title ?: "",
            tnsHeartbeatUrl = orbitApiModel.tnsHeartbeatUrl ?: "",
            regionIsoCode = orbitApiModel.regionIsoCode.mapStrings(),
            geoNameIds = orbitApiModel.geoNameIds.mapInts(),
            epgId = orbitApiModel.epgId?.toInt() ?: -1
        )
    }

    /**
     * A null list becomes an empty list, and null entries are removed, so ["a", null] yields
     * ["a"].
     */
    private fun List<String?>?.mapStrings(): List<String> {
        return this?.filterNotNull() ?: arrayListOf()
    }

    /**
     * Works like mapStrings for integers, so [3, null, 7] yields [3, 7].
     */
    private fun List<Int?>?.mapInts(): List<Int> {
        return this?.filterNotNull() ?: arrayListOf()
    }
}
