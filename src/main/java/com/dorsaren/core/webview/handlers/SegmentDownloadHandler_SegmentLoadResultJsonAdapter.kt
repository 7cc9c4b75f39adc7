/*
 * Reads and writes SegmentLoadResult as a JSON object with a status string and a nested stat
 * object, both required. The stat value is handed to the SegmentLoadStat adapter obtained from
 * Moshi, so that adapter's own checks run inside this fromJson and any failure there propagates
 * out of it. Unknown keys are skipped, and toJson writes status before stat.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.dorsaren.core.webview.handlers.SegmentDownloadHandler.SegmentLoadResult
import com.dorsaren.core.webview.handlers.SegmentDownloadHandler.SegmentLoadStat

internal class SegmentDownloadHandler_SegmentLoadResultJsonAdapter(moshi: Moshi) : 
        JsonAdapter<SegmentLoadResult>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status", "stat")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "status")

    private val segmentLoadStatAdapter: JsonAdapter<SegmentDownloadHandler.SegmentLoadStat> =
            moshi.adapter<SegmentDownloadHandler.SegmentLoadStat>(SegmentLoadStat::class.java,
            emptySet(), "stat")

    /**
     * Capacity 62 is the exact output length: 21 prefix characters, the 40-character type name and
     * the closing parenthesis.
     */
    public override fun toString(): String = buildString(62) {
        append("GeneratedJsonAdapter(").append("SegmentDownloadHandler.SegmentLoadResult")
                .append(')') }

    public override fun fromJson(reader: JsonReader): SegmentLoadResult {
        var status: String? = null
        var stat: SegmentLoadStat? = null
        reader.beginObject()
        while (reader.hasNext()) {
        	when (reader.selectName(options)) {
        		0 -> status = stringAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("status", "status", reader)
        		// A null returned for stat throws here, before any result object exists.
        		1 -> stat = segmentLoadStatAdapter.fromJson(reader) ?:
        		    throw Util.unexpectedNull("stat", "stat", reader)
        		-1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
        	}
        }
        reader.endObject()
        // Either property still unset after the loop throws missingProperty naming the absent key.
        return SegmentLoadResult(
                status = status ?: throw Util.missingProperty("status", "status", reader),
                stat = stat ?: throw Util.missingProperty("stat", "stat", reader)
                )
    }

    public override fun toJson(writer: JsonWriter, value_: SegmentLoadResult?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("stat")
        segmentLoadStatAdapter.toJson(writer, value_.stat)
        writer.endObject()
    }
}
