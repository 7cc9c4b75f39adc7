package ru.valvoro.interfaces

import kotlinx.coroutines.Deferred
import ru.valvoro.interfaces.adstate.AdMeta

interface AdContentProvider {
    /**
     * Returns null when there is no view to show.
     */
    fun adView(): AdView?

    /**
     * The data the view is prepared with, still to be awaited.
     */
    suspend fun getData(): Deferred<Any?>

    suspend fun getMeta(): Deferred<AdMeta>
}
