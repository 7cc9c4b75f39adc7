/*
 * Reads and writes SegmentPayloadParams as a JSON object with three required string fields.
 * fromJson matches each name against the options table by index and collects the values in
 * nullable locals. It builds the params only after endObject, so the order of keys in the input
 * does not matter. toJson writes the same three names in a fixed order.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SegmentPayloadHandler_SegmentPayloadParamsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SegmentPayloadHandler.SegmentPayloadParams>() {
  /**
   * The index of each name here (0, 1, 2) must line up with the branches of the `when` in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("segmentId", "payload", "encoding")

  /**
   * This one String adapter serves all three fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "segmentId")

  override fun toString(): String = buildString(64) {
      append("GeneratedJsonAdapter(").append("SegmentPayloadHandler.SegmentPayloadParams").append(')')
  }

  override fun fromJson(reader: JsonReader): SegmentPayloadHandler.SegmentPayloadParams? {
    reader.beginObject()
    var segmentId: String? = null
    var payload: String? = null
    var encoding: String? = null
    while (reader.hasNext()) {
      // selectName returns -1 for a name that is not in options; that name and its value are
      // skipped, so extra keys are allowed.
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once instead of leaving the field unset. If a key
        // appears twice, the last value wins.
        0 -> segmentId = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("segmentId", "segmentId", reader)
        1 -> payload = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("payload", "payload", reader)
        2 -> encoding = stringAdapter.fromJson(reader)
                ?: throw Util.unexpectedNull("encoding", "encoding", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that is absent leaves its local null, which throws missingProperty naming that field.
    return SegmentPayloadHandler.SegmentPayloadParams(
        segmentId = segmentId ?: throw Util.missingProperty("segmentId", "segmentId", reader),
        payload = payload ?: throw Util.missingProperty("payload", "payload", reader),
        encoding = encoding ?: throw Util.missingProperty("encoding", "encoding", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SegmentPayloadHandler.SegmentPayloadParams?) {
    // A null value is refused here instead of being written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("segmentId")
    stringAdapter.toJson(writer, value_.segmentId)
    writer.name("payload")
    stringAdapter.toJson(writer, value_.payload)
    writer.name("encoding")
    stringAdapter.toJson(writer, value_.encoding)
    writer.endObject()
  }
}
