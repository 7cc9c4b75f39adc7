/*
 * Starts a GlobalScope coroutine that treats the array's items as deferred results and returns the
 * one single picks.
 */
package ru.valvoro.tvis

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import ru.valvoro.tvis.extensions.DelayedArray

@Suppress("UNCHECKED_CAST")
fun DelayedArray.pipeAsync(
    condition: suspend (Any?) -> Boolean
) = GlobalScope.async {
    (iterator() as Iterator<Deferred<Any?>?>).single(condition)
}
