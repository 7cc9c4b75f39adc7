/*
 * Converts segment download parameters between a JSON object and NodrSegmentDownloadParams, whose
 * four properties type, segmentId, url and timeout are all required. fromJson collects values in
 * nullable locals and builds the object only after the closing brace, so key order in the input
 * does not matter, while toJson writes the keys in a fixed order. The three strings share one
 * string adapter and timeout uses the primitive long adapter, both taken from the Moshi instance
 * passed in.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.dorsaren.core.webview.handlers.SegmentDownloadHandler.NodrSegmentDownloadParams

internal class SegmentDownloadHandler_NodrSegmentDownloadParamsJsonAdapter(moshi: Moshi) : 
        JsonAdapter<NodrSegmentDownloadParams>() {
    /**
     * Indices follow this list, 0 for type up to 3 for timeout, and the when branches in fromJson
     * depend on that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "segmentId", "url",
            "timeout")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "type")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType!!,
            emptySet(), "timeout")

    /**
     * Capacity 70 is the exact output length: 21 prefix characters, the 48-character type name and
     * the closing parenthesis.
     */
    public override fun toString(): String = buildString(70) {
        append("GeneratedJsonAdapter(").append("SegmentDownloadHandler.NodrSegmentDownloadParams")
                .append(')') }

    public override fun fromJson(reader: JsonReader): NodrSegmentDownloadParams {
        var type: String? = null
        var segmentId: String? = null
        var segmentUrl: String? = null
        var timeout: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
        	// A repeated key overwrites the earlier value, so the last one wins; an explicit null
        	// fails here at once, while an absent key fails only after the loop.
        	when (reader.selectName(options)) {
        		0 -> type = stringAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("type", "type", reader)
        		1 -> segmentId = stringAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("segmentId", "segmentId", reader)
        		2 -> segmentUrl = stringAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("url", "url", reader)
        		3 -> timeout = longAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("timeout", "timeout", reader)
        		-1 -> {
        		    // Unknown names give -1; skipping the name and then its value leaves the
        		    // reader on the next key.
        		    reader.skipName()
        		    reader.skipValue()
        		}
        	}
        }
        reader.endObject()
        return NodrSegmentDownloadParams(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                segmentId = segmentId ?: throw Util.missingProperty("segmentId", "segmentId",
                        reader),
                url = segmentUrl ?: throw Util.missingProperty("url", "url", reader),
                timeout = timeout ?: throw Util.missingProperty("timeout", "timeout", reader)
                )
    }

    public override fun toJson(writer: JsonWriter, value_: NodrSegmentDownloadParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("segmentId")
        stringAdapter.toJson(writer, value_.segmentId)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("timeout")
        longAdapter.toJson(writer, value_.timeout)
        writer.endObject()
    }
}
