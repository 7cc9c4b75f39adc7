/*
 * Maps SegmentLoadStat to and from a JSON object of three required long values: payloadSize, ttfb
 * and ttlb. One primitive long adapter serves all three, and the when branches in fromJson depend
 * on the index order of the options table. Values are gathered in nullable locals so a missing key
 * can be told apart from a present one; after the loop any unset value throws missingProperty.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.dorsaren.core.webview.handlers.SegmentDownloadHandler.SegmentLoadStat

internal class SegmentDownloadHandler_SegmentLoadStatJsonAdapter(moshi: Moshi) : 
        JsonAdapter<SegmentLoadStat>() {
    private val options: JsonReader.Options = JsonReader.Options.of("payloadSize", "ttfb", "ttlb")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType!!,
            emptySet(), "payloadSize")

    /**
     * Capacity 60 matches the output: 21 prefix characters, 38 for the type name and one for the
     * closing parenthesis.
     */
    public override fun toString(): String = buildString(60) {
        append("GeneratedJsonAdapter(").append("SegmentDownloadHandler.SegmentLoadStat")
                .append(')') }

    public override fun fromJson(reader: JsonReader): SegmentLoadStat {
        var payloadSize: Long? = null
        var ttfb: Long? = null
        var ttlb: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
        	when (reader.selectName(options)) {
        		// An explicit JSON null for any of the three fails immediately with
        		// unexpectedNull; a repeated key keeps its last value.
        		0 -> payloadSize = longAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("payloadSize", "payloadSize", reader)
        		1 -> ttfb = longAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("ttfb", "ttfb", reader)
        		2 -> ttlb = longAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("ttlb", "ttlb", reader)
        		-1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
        	}
        }
        reader.endObject()
        return SegmentLoadStat(
                payloadSize = payloadSize ?: throw Util.missingProperty("payloadSize",
                        "payloadSize", reader),
                ttfb = ttfb ?: throw Util.missingProperty("ttfb", "ttfb", reader),
                ttlb = ttlb ?: throw Util.missingProperty("ttlb", "ttlb", reader)
                )
    }

    /**
     * A null value throws instead of writing JSON null, so callers holding a nullable value need
     * the adapter wrapped with nullSafe(); the keys are written in the options order.
     */
    public override fun toJson(writer: JsonWriter, value_: SegmentLoadStat?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("payloadSize")
        longAdapter.toJson(writer, value_.payloadSize)
        writer.name("ttfb")
        longAdapter.toJson(writer, value_.ttfb)
        writer.name("ttlb")
        longAdapter.toJson(writer, value_.ttlb)
        writer.endObject()
    }
}
