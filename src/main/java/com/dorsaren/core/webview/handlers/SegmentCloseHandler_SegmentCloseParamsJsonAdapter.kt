/*
 * Reads and writes SegmentCloseParams as a JSON object that holds a single segmentId string.
 * Reading skips unknown names and throws when segmentId is null or absent, so any value it returns
 * has an id.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SegmentCloseHandler_SegmentCloseParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SegmentCloseHandler.SegmentCloseParams>() {
    private val options: JsonReader.Options = JsonReader.Options.of("segmentId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "segmentId",
    )

    override fun toString(): String = buildString(60) {
        append("GeneratedJsonAdapter(").append("SegmentCloseHandler.SegmentCloseParams").append(')')
    }

    override fun fromJson(reader: JsonReader): SegmentCloseHandler.SegmentCloseParams {
        var segmentId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 means segmentId; -1 is any other name, which is skipped together with its
            // value. For example, {"segmentId":"a","x":1} yields the id a.
            when (reader.selectName(options)) {
                0 -> {
                    // If segmentId appears twice, the later value overwrites the earlier one.
                    segmentId = stringAdapter.fromJson(reader)
                    if (segmentId == null) {
                        throw Util.unexpectedNull("segmentId",
                                "segmentId", reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SegmentCloseHandler.SegmentCloseParams(
            segmentId = segmentId ?: throw Util.missingProperty("segmentId", "segmentId", reader)
        )
    }

    /**
     * A null value throws here instead of being written as a JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: SegmentCloseHandler.SegmentCloseParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("segmentId")
        stringAdapter.toJson(writer, value_.segmentId)
        writer.endObject()
    }
}
