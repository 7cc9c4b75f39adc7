package ru.valvoro.tvis.extensions

import java.lang.ref.WeakReference
import ru.valvoro.tvis.views.AdViewListener

/**
 * The returned reference does not keep the value alive.
 */
fun <T> T.weak(): WeakReference<T> = WeakReference(this)

/**
 * Holds delegates weakly, so registering does not keep them alive; duplicates are invoked once per
 * registration.
 */
class MulticastDelegate {
    private val weakDelegates: MutableList<WeakReference<Any?>> = ArrayList()
    fun addDelegate(delegate: Any?) {
        weakDelegates.add(delegate.weak())
    }

    /**
     * Iterates over the pruned list; a delegate collected between pruning and reading is skipped.
     */
    operator fun invoke(invocation: (AdViewListener) -> Unit) {
        // Drop delegates that have already been garbage collected
        weakDelegates.retainAll { it.get() != null }
        for (weak in weakDelegates) {
            val delegate = weak.get() as AdViewListener? ?: continue
            invocation(delegate)
        }
    }
}
