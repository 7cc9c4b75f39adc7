/*
 * Reads and writes SegmentPayloadResult as a JSON object with two required numeric fields,
 * ttreceive and ttdecode. fromJson collects the values by their index in options, whatever order
 * the keys come in, and builds the result after endObject. toJson writes both names in a fixed
 * order.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SegmentPayloadHandler_SegmentPayloadResultJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SegmentPayloadHandler.SegmentPayloadResult>() {
  /**
   * The indexes 0 and 1 here must match the branches in fromJson below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ttreceive", "ttdecode")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "ttreceive")

  override fun toString(): String = buildString(64) {
      append("GeneratedJsonAdapter(").append("SegmentPayloadHandler.SegmentPayloadResult").append(')')
  }

  override fun fromJson(reader: JsonReader): SegmentPayloadHandler.SegmentPayloadResult? {
    reader.beginObject()
    var ttreceive: Long? = null
    var ttdecode: Long? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for either field throws instead of being stored. A repeated key
        // keeps its last value.
        0 -> ttreceive = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ttreceive",
            "ttreceive", reader)
        1 -> ttdecode = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ttdecode",
            "ttdecode", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field that never appeared is still null here and throws missingProperty.
    return SegmentPayloadHandler.SegmentPayloadResult(
        ttreceive = ttreceive ?: throw Util.missingProperty("ttreceive", "ttreceive", reader),
        ttdecode = ttdecode ?: throw Util.missingProperty("ttdecode", "ttdecode", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SegmentPayloadHandler.SegmentPayloadResult?) {
    // A null result is refused; it is never written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ttreceive")
    longAdapter.toJson(writer, value_.ttreceive)
    writer.name("ttdecode")
    longAdapter.toJson(writer, value_.ttdecode)
    writer.endObject()
  }
}
