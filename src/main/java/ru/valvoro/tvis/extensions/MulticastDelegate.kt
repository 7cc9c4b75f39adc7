package ru.valvoro.tvis.extensions

import java.lang.ref.WeakReference

/**
 * Holds delegates weakly, so registering does not keep them alive; duplicates are invoked once per
 * registration.
 */
internal class MulticastDelegate {
    private val weakDelegates: MutableList<WeakReference<Any?>> = ArrayList()
    fun addDelegate(delegate: Any?) {
        weakDelegates.add(delegate.weak())
    }

    /**
     * Iterates over the pruned list, so the non-null assertion assumes no collection happens
     * between pruning and reading.
     */
    fun invoke(invocation: (Any) -> Unit) {
        // Drop delegates that have already been garbage collected
        weakDelegates.retainAll { it.get() != null }
        for (weak in weakDelegates) {
            val delegate = weak.get()!!
            invocation(delegate)
        }
    }
}
