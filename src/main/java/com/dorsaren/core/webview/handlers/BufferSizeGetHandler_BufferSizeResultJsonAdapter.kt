/*
 * Moshi adapter that reads and writes BufferSizeResult as an object with one field, {"bufferSize":
 * n}.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class BufferSizeGetHandler_BufferSizeResultJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BufferSizeGetHandler.BufferSizeResult>() {
    /**
     * Index 0 in this option list is the bufferSize key that fromJson matches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("bufferSize")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "bufferSize")

    override fun toString(): String = buildString(59) {
            append("GeneratedJsonAdapter(").append("BufferSizeGetHandler.BufferSizeResult")
            append(')')
        }

    /**
     * Keys other than bufferSize are skipped. A null bufferSize throws unexpectedNull at once, and
     * an object without the key throws missingProperty after endObject. For example, {"other":1}
     * fails, while {"bufferSize":5,"other":1} yields 5.
     */
    override fun fromJson(reader: JsonReader): BufferSizeGetHandler.BufferSizeResult {
        var bufferSize: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> bufferSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bufferSize",
                        "bufferSize", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BufferSizeGetHandler.BufferSizeResult(
            bufferSize = bufferSize ?: throw Util.missingProperty("bufferSize", "bufferSize",
                    reader)
        )
    }

    /**
     * A null value is rejected rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: BufferSizeGetHandler.BufferSizeResult?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bufferSize")
        longAdapter.toJson(writer, value_.bufferSize)
        writer.endObject()
    }
}
