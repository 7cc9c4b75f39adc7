package ru.welsavia.channelone.tv1player.p2p.model

/**
 * Settings of the peer-assisted segment loader from the config's teleport_config; without an api
 * key streams are played directly.
 */
data class TeleportConfig(
    val apiKey: String? = null,
    val apiUrl: String? = null
)
