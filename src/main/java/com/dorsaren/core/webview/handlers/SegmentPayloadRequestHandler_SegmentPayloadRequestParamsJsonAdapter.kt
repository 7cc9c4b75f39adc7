/*
 * Reads and writes the one-field segmentId request object as JSON through Moshi. fromJson walks
 * the object's names against a prebuilt options table, keeps the last segmentId seen and builds
 * the params only once the object closes. toJson writes that single field back through the same
 * string adapter.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SegmentPayloadRequestHandler_SegmentPayloadRequestParamsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SegmentPayloadRequestHandler.SegmentPayloadRequestParams>() {
  /**
   * Index 0 in this table is what selectName returns for segmentId; any other name yields -1 and
   * is skipped.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("segmentId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "segmentId")

  override fun toString(): String = buildString(78) {
      append("GeneratedJsonAdapter(").append("SegmentPayloadRequestHandler.SegmentPayloadRequestParams").append(')') }

  override fun fromJson(reader: JsonReader): SegmentPayloadRequestHandler.SegmentPayloadRequestParams {
    var segmentId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails here at once, while an absent key fails later at
        // construction; a repeated key simply overwrites the earlier value.
        0 -> segmentId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("segmentId",
            "segmentId", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SegmentPayloadRequestHandler.SegmentPayloadRequestParams(
        segmentId = segmentId ?: throw Util.missingProperty("segmentId", "segmentId", reader)
    )
  }

  override fun toJson(writer: JsonWriter,
      value_: SegmentPayloadRequestHandler.SegmentPayloadRequestParams?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("segmentId")
    stringAdapter.toJson(writer, value_.segmentId)
    writer.endObject()
  }
}
