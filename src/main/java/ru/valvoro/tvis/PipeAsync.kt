package ru.valvoro.tvis

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Runs in GlobalScope, so the returned Deferred is not cancelled with any caller's scope.
 */
fun pipeAsync(
    collection: Collection<Deferred<Any?>>,
    condition: suspend Any?.() -> Boolean
) = GlobalScope.async {
    collection.iterator().single(condition)
}
