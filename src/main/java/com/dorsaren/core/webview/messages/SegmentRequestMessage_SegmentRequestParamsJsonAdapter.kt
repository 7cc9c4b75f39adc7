/*
 * Converts the segment request parameters to and from a five-field JSON object using Moshi.
 * Reading matches each key by its index in a fixed name list and passes the value to a shared
 * String, Int or Long adapter. The object is built only after the closing brace, once all five
 * fields have been seen. Writing emits the same five keys in the same order.
 */
package com.dorsaren.core.webview.messages

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SegmentRequestMessage_SegmentRequestParamsJsonAdapter(moshi: Moshi) :
    JsonAdapter<SegmentRequestMessage.SegmentRequestParams>() {

    /**
     * The position of each name sets the index matched in fromJson, from 0 for url to 4 for
     * quality, so reordering this list means changing the when branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "cleanedUrl", "segmentType", "timeslot", "quality")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "url")
    /**
     * One Int adapter serves both segmentType and quality.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "segmentType")
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "timeslot")

    override fun toString(): String {
        return "GeneratedJsonAdapter(${"SegmentRequestMessage.SegmentRequestParams"})"
    }

    override fun fromJson(reader: JsonReader): SegmentRequestMessage.SegmentRequestParams {
        var url: String? = null
        var cleanedUrl: String? = null
        var segmentType: Int? = null
        var timeslot: Long? = null
        var quality: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key not in options yields -1 and its value is skipped, so unknown fields are
            // ignored. If a key repeats, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                // An explicit JSON null fails here at once, before the missing-property checks
                // run.
                0 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                1 -> cleanedUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cleanedUrl", "cleanedUrl", reader)
                2 -> segmentType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("segmentType", "segmentType", reader)
                3 -> timeslot = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeslot", "timeslot", reader)
                4 -> quality = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quality", "quality", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent fields are detected only after the whole object is consumed, checked in argument
        // order, so {"url":"a"} fails on cleanedUrl.
        return SegmentRequestMessage.SegmentRequestParams(
            url = url ?: throw Util.missingProperty("url", "url", reader),
            cleanedUrl = cleanedUrl ?: throw Util.missingProperty("cleanedUrl", "cleanedUrl", reader),
            segmentType = segmentType ?: throw Util.missingProperty("segmentType", "segmentType", reader),
            timeslot = timeslot ?: throw Util.missingProperty("timeslot", "timeslot", reader),
            quality = quality ?: throw Util.missingProperty("quality", "quality", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SegmentRequestMessage.SegmentRequestParams?) {
        // A null value cannot be written by this adapter itself; callers that need nulls go
        // through nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("cleanedUrl")
        stringAdapter.toJson(writer, value_.cleanedUrl)
        writer.name("segmentType")
        intAdapter.toJson(writer, value_.segmentType)
        writer.name("timeslot")
        longAdapter.toJson(writer, value_.timeslot)
        writer.name("quality")
        intAdapter.toJson(writer, value_.quality)
        writer.endObject()
    }
}
