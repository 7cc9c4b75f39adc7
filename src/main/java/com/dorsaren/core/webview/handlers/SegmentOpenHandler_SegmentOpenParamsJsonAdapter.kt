/*
 * Converts SegmentOpenParams, the type SegmentOpenHandler reads from a reply, to and from a JSON
 * object with a single required segmentId string. Keys other than segmentId are skipped, a null
 * segmentId throws unexpectedNull as soon as it is read, and an object without the key throws
 * missingProperty after the closing brace.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.dorsaren.core.webview.handlers.SegmentOpenHandler.SegmentOpenParams

internal class SegmentOpenHandler_SegmentOpenParamsJsonAdapter(moshi: Moshi) : 
        JsonAdapter<SegmentOpenParams>() {
    private val options: JsonReader.Options = JsonReader.Options.of("segmentId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "segmentId")

    /**
     * Capacity 58 is the exact output length: 21 prefix characters, the 36-character type name and
     * the closing parenthesis.
     */
    public override fun toString(): String = buildString(58) {
        append("GeneratedJsonAdapter(").append("SegmentOpenHandler.SegmentOpenParams")
                .append(')') }

    public override fun fromJson(reader: JsonReader): SegmentOpenParams {
        var segmentId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
        	when (reader.selectName(options)) {
        		0 -> segmentId = stringAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("segmentId", "segmentId", reader)
        		-1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
        	}
        }
        reader.endObject()
        return SegmentOpenParams(
                segmentId = segmentId ?: throw Util.missingProperty("segmentId", "segmentId",
                        reader)
                )
    }

    /**
     * A null value throws rather than writing JSON null; nullable values need the adapter wrapped
     * with nullSafe().
     */
    public override fun toJson(writer: JsonWriter, value_: SegmentOpenParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("segmentId")
        stringAdapter.toJson(writer, value_.segmentId)
        writer.endObject()
    }
}
