package ru.valvoro.tvis.tracking

import ru.valvoro.models.ErrorTracking
import ru.valvoro.tvis.network.NetworkManager

/**
 * Обработчик ошибок при воспроизведении рекламы.
 */
internal object ErrorTracker {

    /**
     * Holds one set of error URLs at a time; every addErrorUrls call replaces the previous set.
     */
    private val errorsUrls = mutableListOf<String>()

    var forceHttps: Boolean = false

    var userAgent: String = ""

    /**
     * Reports to the given URLs, by default to the set from the last addErrorUrls. Does nothing
     * when there are none, so errors reported before addErrorUrls or after clearErrorUrls are
     * dropped.
     */
    suspend fun trackError(tracking: ErrorTracking, urls: List<String> = errorsUrls) {
        if (urls.isEmpty()) {
            return
        }
        NetworkManager.error(tracking.code, urls, forceHttps, userAgent)
    }

    fun addErrorUrls(urls: List<String>) {
        clearErrorUrls()
        errorsUrls.addAll(urls)
    }

    fun clearErrorUrls() {
        errorsUrls.clear()
    }
}
