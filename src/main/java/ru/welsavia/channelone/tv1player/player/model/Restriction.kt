/*
 * Broadcast restriction with begin and end timestamps, allowed and forbidden country and geo
 * lists, and a broadcasting flag.
 */
package ru.welsavia.channelone.tv1player.player.model

data class Restriction(
    val beginTs: Long = 0L,
    val endTs: Long = 0L,
    val allowedCountries: MutableList<String>,
    val allowedGeo: MutableList<String>,
    val forbiddenCountries: MutableList<String>,
    val forbiddenGeo: MutableList<String>,
    val broadcastingAllowed: Boolean = false
) {
    companion object {
        @JvmStatic
        fun createEmptyRestriction() = Restriction(
            0, 0, mutableListOf(), mutableListOf(),
            mutableListOf(), mutableListOf(), false
        )
    }
}
