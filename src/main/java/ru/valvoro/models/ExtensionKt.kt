/*
 * Provides String converters used while parsing extensions. They handle durations, flags, numbers
 * and ISO timestamps, and each returns a fallback (null, false, 0.0 or 0L) instead of throwing.
 */
@file:JvmName("ExtensionKt")

package ru.valvoro.models

import java.text.SimpleDateFormat

/**
 * Reversing the colon-split parts puts seconds at index 0, minutes at 1 and hours at 2:
 * "01:02:03.5" gives 3.5 + 2*60 + 1*3600 = 3723.5. A blank string gives null, while more than
 * three parts or any non-numeric part gives 0.0.
 */
fun String.timeInterval(): Double? {
    if (this.isBlank()) {
        return null
    }
    val timePower = doubleArrayOf(1.0,
            60.0,
            3600.0)
    val seconds = this.split(":").reversed().toTypedArray()
    return if (seconds.size > 3) {
        0.0
    } else {
        try {
            var result = 0.0
            for (i in seconds.indices) {
                val value = seconds[i]
                result += value.toDouble() * timePower[i]
            }
            result
        } catch (ex: Exception) {
            0.0
        }
    }
}

/**
 * Case-sensitive, so "TRUE" or "Yes" is false.
 */
fun String.toBool(): Boolean {
    return (this == "1" || this == "true" || this == "yes")
}

fun String.toDoubleSafety(): Double {
    return if (this.isBlank()) {
        0.0
    } else {
        try {
            this.toDouble()
        } catch (e: Exception) {
            0.0
        }
    }
}

/**
 * Returns epoch milliseconds, and the Z in the pattern expects an offset such as +0300. A new
 * formatter is built on each call, so no SimpleDateFormat instance is shared between threads.
 */
fun String.toTimeStampISO8601(): Long {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    return try {
        dateFormat.parse(this)?.time ?: 0L
    } catch (e: Exception) {
        0L
    }
}
