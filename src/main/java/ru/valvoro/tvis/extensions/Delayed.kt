/*
 * Holds a value that is either given up front or made by a factory on first read; the result is
 * then stored and reused.
 */
package ru.valvoro.tvis.extensions

class Delayed {
    private var rawValue: Value
    private val list = mutableListOf<Unit>()

    sealed class Value {
        class Lazy(val factory: () -> Any?) : Value()
        class Calculated(val value: Any?) : Value()
    }

    constructor(initializer: () -> Any?) {
        rawValue = Value.Lazy(initializer)
    }

    constructor(value: Any?) {
        rawValue = Value.Calculated(value)
    }


    fun value(): Any? {
        return when (val value = rawValue) {
            is Value.Lazy -> {
                // A null result is cached like any other. If the factory throws, rawValue stays
                // Lazy and the next read runs it again.
                val calculatedValue = value.factory()
                rawValue = Value.Calculated(calculatedValue)
                calculatedValue
            }
            is Value.Calculated -> value.value
        }
    }

}
