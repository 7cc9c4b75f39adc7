/*
 * Builds an OrbitInfo from an Orbit. Timezones, region ISO codes and geo name ids go in as new
 * mutable lists, and epgId passes through unchanged.
 */
package ru.welsavia.channelone.tv1player.player.model.mapper

import ru.welsavia.channelone.tv1player.api.model.Orbit
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo

internal object OrbitInfoMapper {

    fun map(orbit: Orbit) = OrbitInfo(
        timezones = orbit.timezones.map { it }.toMutableList(),
        regionIsoCode = orbit.regionIsoCode.map { it }.toMutableList(),
        geoNameIds = orbit.geoNameIds.map { it }.toMutableList(),
        epgId = orbit.epgId
    )
}
