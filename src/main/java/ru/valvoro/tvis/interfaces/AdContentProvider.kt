/*
 * Supplies a non-null ad view, plus its meta and data as deferred results.
 */
package ru.valvoro.tvis.interfaces

import kotlinx.coroutines.Deferred
import ru.valvoro.interfaces.adstate.AdMeta

interface AdContentProvider {

    fun adView(): AdView

    suspend fun getMeta(): Deferred<AdMeta>

    suspend fun getData(): Deferred<Any?>
}
