/*
 * Extension parsers for text values. On blank or malformed input they return 0, 0.0, false or null
 * instead of throwing. The exception is the ISO 8601 parser, whose second failure escapes.
 */
package ru.valvoro.tvis.utils

import android.annotation.SuppressLint
import java.text.SimpleDateFormat

/**
 * Набор служебных функций для парсинга.
 */
@Suppress("SwallowedException")
internal object ParseUtils {
    fun String.toIntSafety(): Int {
        return if (isBlank()) {
            0
        } else try {
            toInt()
        } catch (e: Exception) {
            0
        }
    }

    fun String.toDoubleSafety(): Double {
        return if (isBlank()) {
            0.0
        } else try {
            toDouble()
        } catch (e: Exception) {
            0.0
        }
    }

    fun String.toBool(): Boolean {
        return this == "1" || this == "true" || this == "yes"
    }

    /**
     * Reads "h:m:s", "m:s" or "s" from the right, so "1:02:03.5" reverses to 03.5, 02, 1 and sums
     * to 3.5 + 120 + 3600 = 3723.5. Blank input gives null. More than three parts, or any part
     * that is not a number, gives 0.0, because the return in the catch leaves the whole function.
     */
    fun String.timeInterval(): Double? {
        if (isBlank()) {
            return null
        }

        val mul = arrayOf(1.0, 60.0, 3600.0)
        val arr = split(":").toTypedArray().reversedArray()

        if (arr.size > mul.size) {
            return 0.0
        }

        var result = 0.0
        arr.forEachIndexed { index, s ->
            result += try {
                s.toDouble() * mul[index]
            } catch (e: Exception) {
                return 0.0
            }
        }

        return result
    }

    @SuppressLint("SimpleDateFormat")
    fun String.toTimeStampISO8601(): Long {
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            dateFormat.parse(this).time
        } catch (ef: Exception) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            dateFormat.parse(this).time
        }
    }
}
