package ru.valvoro.core

import java.lang.ref.WeakReference

class MulticastDelegate {

    private val weakDelegates: MutableList<WeakReference<Any>> = mutableListOf()

    fun addDelegate(delegate: Any) {
        weakDelegates.add(weak(delegate))
    }

    /**
     * Delegates are held weakly, so a delegate that nothing else references is dropped before the
     * next call instead of being invoked.
     */
    operator fun invoke(invocation: Any.() -> Unit) {
        // Drop delegates that have already been garbage collected
        weakDelegates.retainAll { it.get() != null }
        weakDelegates.forEach {
            invocation(it.get()!!)
        }
    }

}
