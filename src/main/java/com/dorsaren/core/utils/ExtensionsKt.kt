/*
 * Helpers that pick a throwable's message, falling back to its cause's and then to empty text,
 * wrap text in double quotes, and build JSON into an in-memory buffer.
 */
package com.dorsaren.core.utils

import com.squareup.moshi.JsonWriter
import okio.Buffer

fun Throwable.detailedMessage(): String = message ?: cause?.message ?: ""

fun StringBuilder.appendEscaped(str: String) = append("\"").append(str).append("\"")

internal fun writeJson(block: JsonWriter.() -> Unit): String =
    Buffer().use { buffer ->
        val writer = JsonWriter.of(buffer)
        writer.block()
        buffer.readUtf8()
    }
