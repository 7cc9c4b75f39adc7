/*
 * Converts the payload-and-encoding result object to and from JSON through Moshi. Both fields are
 * strings, so one string adapter serves both. fromJson fills two locals as names arrive in any
 * order, skips unknown names and requires both before building the result. toJson writes payload
 * first, then encoding.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SegmentPayloadRequestHandler_SegmentPayloadResultJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SegmentPayloadRequestHandler.SegmentPayloadResult>() {
  /**
   * Positions matter: selectName returns 0 for payload and 1 for encoding, matching the when
   * branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("payload", "encoding")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "payload")

  override fun toString(): String = buildString(71) {
      append("GeneratedJsonAdapter(").append("SegmentPayloadRequestHandler.SegmentPayloadResult").append(')') }

  override fun fromJson(reader: JsonReader): SegmentPayloadRequestHandler.SegmentPayloadResult {
    var payload: String? = null
    var encoding: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> payload = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("payload",
            "payload", reader)
        1 -> encoding = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("encoding",
            "encoding", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The arguments are checked in the order written, so if both keys are absent the error names
    // payload, not encoding.
    return SegmentPayloadRequestHandler.SegmentPayloadResult(
        payload = payload ?: throw Util.missingProperty("payload", "payload", reader),
        encoding = encoding ?: throw Util.missingProperty("encoding", "encoding", reader)
    )
  }

  override fun toJson(writer: JsonWriter,
      value_: SegmentPayloadRequestHandler.SegmentPayloadResult?) {
    // A null result cannot be written; callers that need null output must use the nullSafe
    // wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("payload")
    stringAdapter.toJson(writer, value_.payload)
    writer.name("encoding")
    stringAdapter.toJson(writer, value_.encoding)
    writer.endObject()
  }
}
