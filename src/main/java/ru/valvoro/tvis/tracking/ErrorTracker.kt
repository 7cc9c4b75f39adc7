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
     * Does nothing when no URLs are set, so errors reported before addErrorUrls or after
     * clearErrorUrls are dropped.
     */
    suspend fun trackError(tracking: ErrorTracking) {
        if (errorsUrls.isEmpty()) {
            return
        }
        NetworkManager.error(tracking.code, errorsUrls, forceHttps, userAgent)
    }

    fun addErrorUrls(urls: List<String>) {
        clearErrorUrls()
        errorsUrls.addAll(urls)
    }

    fun clearErrorUrls() {
        errorsUrls.clear()
    }
}
