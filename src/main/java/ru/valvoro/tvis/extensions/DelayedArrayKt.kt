package ru.valvoro.tvis.extensions

/**
 * Wraps each element as an already calculated value, keeping order; an empty collection gives an
 * empty array.
 */
val Collection<Any?>.delayed: DelayedArray
    get() = DelayedArray(map { Delayed(it) })

/**
 * Values that are worked out only when read, each at most once: map adds a step per element
 * without running it, so reading the first elements leaves the rest unstarted.
 */
class DelayedArray(private val items: List<Delayed>) {

    fun map(transform: (Any?) -> Any?): DelayedArray =
        DelayedArray(items.map { item -> Delayed { transform(item.value()) } })

    inline fun forEach(action: (Any?) -> Unit) {
        for (value in this) action(value)
    }

    operator fun iterator(): Iterator<Any?> = items.asSequence().map { it.value() }.iterator()
}
