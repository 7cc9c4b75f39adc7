/*
 * Keeps delegates through weak references and forwards each invocation to the ones that are still
 * alive and implement AdViewListener.
 */
package ru.valvoro.core

import java.lang.ref.WeakReference
import tv.valvoro.ads.listeners.AdViewListener

fun <T> weak(value: T): WeakReference<T> = WeakReference(value)

class MulticastDelegate {

    private val weakDelegates: MutableList<WeakReference<Any>> = mutableListOf()

    fun addDelegate(delegate: Any) {
        weakDelegates.add(weak(delegate))
    }

    // Entries of other types stay in the list but are skipped; listeners are called in the order
    // they were added.
    operator fun invoke(invocation: (AdViewListener) -> Unit) {
        // Drop delegates that have already been garbage collected
        weakDelegates.retainAll { it.get() != null }
        weakDelegates.forEach {
            (it.get() as? AdViewListener)?.let(invocation)
        }
    }

}
