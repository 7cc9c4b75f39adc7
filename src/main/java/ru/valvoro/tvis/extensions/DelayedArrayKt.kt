@file:JvmName("DelayedArrayKt")

package ru.valvoro.tvis.extensions

/**
 * Wraps each element as an already calculated value, keeping order; an empty collection gives an
 * empty array.
 */
fun Collection<Any?>.getDelayed(): DelayedArray {
    return DelayedArray(map { Delayed(it) })
}
