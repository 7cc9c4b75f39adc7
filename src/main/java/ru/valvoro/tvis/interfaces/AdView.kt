package ru.valvoro.tvis.interfaces

import ru.valvoro.tvis.extensions.MulticastDelegate
import ru.valvoro.tvis.settings.ComplexSettings

interface AdView {

    /**
     * data is untyped and may be null, so each implementation has to check what it gets.
     */
    fun prepare(data: Any?, settings: ComplexSettings)

    fun release()

    suspend fun setMediaPlayHead(ms: Long)

    /**
     * The ad's AdViewListener callbacks are delivered to the listeners held here.
     */
    val multicast: MulticastDelegate
}
