/*
 * Converts a restrictions API result into RestrictionData, which holds one Restriction per API
 * entry plus the server's current timestamp. mapApiResultToRestriction calls mapRestrictions,
 * which maps each entry through mapRestriction. normalizeStringList strips nulls from the four
 * country and geo lists. Timestamps are multiplied by 1000, and missing ones become -1.
 */
package ru.welsavia.channelone.tv1player.player.model.mapper

import ru.welsavia.channelone.tv1player.api.entries.RestrictionApiModel
import ru.welsavia.channelone.tv1player.api.entries.RestrictionsResult
import ru.welsavia.channelone.tv1player.player.model.Restriction
import ru.welsavia.channelone.tv1player.player.model.RestrictionData

internal object RestrictionDataMapper {
    /**
     * Marks a missing server timestamp. mapRestriction writes the same -1 literal for missing
     * begin and end values.
     */
    private const val NOT_VALID_TIME_STAMP = -1L

    @JvmStatic
    fun mapApiResultToRestriction(restrictionApiResult: RestrictionsResult?): RestrictionData {
        // A null result or a null currentTs gives -1. Otherwise currentTs 5 becomes 5000.
        return RestrictionData(
            restrictions = mapRestrictions(restrictionApiResult),
            currentServerTimestamp = restrictionApiResult?.currentTs?.let { it * 1000 }
                ?: NOT_VALID_TIME_STAMP
        )
    }

    private fun mapRestrictions(restrictionApiResult: RestrictionsResult?): MutableList<Restriction> {
        val result = mutableListOf<Restriction>()

        // Null entries are not dropped: each becomes an empty restriction, so the output keeps the
        // input's count and order. A null result or a null list gives an empty list.
        restrictionApiResult?.restrictionApiModels?.forEach {
            val restriction = mapRestriction(it)
            result.add(restriction)
        }

        return result
    }

    private fun mapRestriction(restrictionApiModel: RestrictionApiModel?): Restriction {
        if (restrictionApiModel == null) {
            return Restriction.createEmptyRestriction()
        }

        return with(restrictionApiModel) {
            // A missing broadcastingAllowed becomes false, and a missing beginTs or endTs becomes
            // -1.
            Restriction(
                beginTs = beginTs?.let { it * 1000 } ?: -1,
                endTs = endTs?.let { it * 1000 } ?: -1,
                allowedCountries = normalizeStringList(allowedCountries),
                allowedGeo = normalizeStringList(allowedGeo),
                forbiddenCountries = normalizeStringList(forbiddenCountries),
                forbiddenGeo = normalizeStringList(forbiddenGeo),
                broadcastingAllowed = broadcastingAllowed ?: false
            )
        }
    }

    /**
     * Keeps the non-null items in their order, and a null list gives an empty mutable list.
     */
    private fun normalizeStringList(list: List<String?>?): MutableList<String> {
        val listItems = mutableListOf<String>()

        list?.forEach { item ->
            if (item != null) {
                listItems.add(item)
            }
        }

        return listItems
    }
}
