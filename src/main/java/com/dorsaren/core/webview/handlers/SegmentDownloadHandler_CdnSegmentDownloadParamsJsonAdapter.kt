/*
 * Reads and writes CdnSegmentDownloadParams as a flat JSON object with three string fields: type,
 * segmentId and url. fromJson matches each name against a fixed options table, so the index
 * branches must follow the order given to Options.of. Unknown names are skipped, and explicit
 * nulls fail at once. Absent fields fail only after the object is closed. toJson writes the same
 * names in the same order and rejects a null value.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.dorsaren.core.webview.handlers.SegmentDownloadHandler.CdnSegmentDownloadParams

internal class SegmentDownloadHandler_CdnSegmentDownloadParamsJsonAdapter(moshi: Moshi) :
    JsonAdapter<CdnSegmentDownloadParams>() {
    private val options: JsonReader.Options = JsonReader.Options.of("type", "segmentId", "url")
    /**
     * A single String adapter is shared by all three fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "type")
    override fun toString(): String = buildString(69) {
        append("GeneratedJsonAdapter(").append("SegmentDownloadHandler.CdnSegmentDownloadParams")
        append(')')
    }

    override fun fromJson(reader: JsonReader): CdnSegmentDownloadParams {
        var type: String? = null
        var segmentId: String? = null
        var url: String? = null
        reader.beginObject()
        // Repeated names are accepted, and the last value wins because each branch reassigns its
        // variable.
        while (reader.hasNext()) {
            // selectName returns the name's position in options, so "url" gives 2, and a name not
            // in the table gives -1.
            when (reader.selectName(options)) {
                0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                    reader)
                1 -> segmentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("segmentId",
                    "segmentId", reader)
                2 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
                    reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing fields are checked only here, after the whole object has been read.
        return CdnSegmentDownloadParams(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            segmentId = segmentId ?: throw Util.missingProperty("segmentId", "segmentId", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: CdnSegmentDownloadParams?) {
        // The adapter never writes JSON null itself, so a nullable value needs nullSafe.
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
        writer.endObject()
    }
}
