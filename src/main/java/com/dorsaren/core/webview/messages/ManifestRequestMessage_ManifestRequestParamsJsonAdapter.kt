/*
 * Maps the four-field manifest request params to and from JSON through Moshi, using separate
 * adapters for the string, long and int fields. fromJson collects each field into a nullable local
 * as names arrive and skips unknown names. It constructs the params only once the object ends, so
 * every field must be present. toJson writes all four fields in a fixed order.
 */
package com.dorsaren.core.webview.messages

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ManifestRequestMessage_ManifestRequestParamsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ManifestRequestMessage.ManifestRequestParams>() {
  private val options: JsonReader.Options = JsonReader.Options.of("url", "cleanedUrl", "timeslot",
      "segmentType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "url")

  /**
   * Built from the primitive long type, matching the non-null timeslot field.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timeslot")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "segmentType")

  override fun toString(): String = buildString(66) {
      append("GeneratedJsonAdapter(").append("ManifestRequestMessage.ManifestRequestParams").append(')') }

  override fun fromJson(reader: JsonReader): ManifestRequestMessage.ManifestRequestParams {
    var url: String? = null
    var cleanedUrl: String? = null
    var timeslot: Long? = null
    var segmentType: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the field's index in options, 0 to 3, or -1 for a name not listed.
      when (reader.selectName(options)) {
        0 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
        1 -> cleanedUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cleanedUrl",
            "cleanedUrl", reader)
        // timeslot has no default when reading: the two-argument constructor zero-fills it, but
        // JSON without the key still fails. For example, {"url":"a","cleanedUrl":"b"} throws a
        // missing-property error for timeslot.
        2 -> timeslot = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeslot",
            "timeslot", reader)
        3 -> segmentType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("segmentType",
            "segmentType", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ManifestRequestMessage.ManifestRequestParams(
        url = url ?: throw Util.missingProperty("url", "url", reader),
        cleanedUrl = cleanedUrl ?: throw Util.missingProperty("cleanedUrl", "cleanedUrl", reader),
        timeslot = timeslot ?: throw Util.missingProperty("timeslot", "timeslot", reader),
        segmentType = segmentType ?: throw Util.missingProperty("segmentType", "segmentType",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter,
      value_: ManifestRequestMessage.ManifestRequestParams?) {
    // A null value is rejected; wrap the adapter with nullSafe to write null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("cleanedUrl")
    stringAdapter.toJson(writer, value_.cleanedUrl)
    writer.name("timeslot")
    longAdapter.toJson(writer, value_.timeslot)
    writer.name("segmentType")
    intAdapter.toJson(writer, value_.segmentType)
    writer.endObject()
  }
}
