package ru.valvoro.models

/**
 * What the ad SDK's HTTP calls use: the https switch, the User-Agent header and the hosts ads may
 * come from (an empty list allows every host).
 */
data class HttpClientSettings(
    val useHttps: Boolean = false,
    val userAgent: String = "",
    val allowedAdvertDomains: List<String> = emptyList(),
)
