package ru.valvoro.tvis

import kotlinx.coroutines.Deferred

// Awaits results in order; a result for which the condition is true is only
// kept when none of the following results can be taken instead.
suspend fun Iterator<Deferred<Any?>?>.single(condition: suspend (Any?) -> Boolean): Any? =
    if (hasNext())
        /**
         * A null Deferred or null result ends the search; an earlier accepted result is then
         * returned instead.
         */
        next()?.await()?.let { if (condition(it) == false) it else single(condition) ?: it }
    else null
