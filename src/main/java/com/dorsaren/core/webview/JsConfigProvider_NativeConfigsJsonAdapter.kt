/*
 * Reads and writes NativeConfigs as a JSON object with one string field, apiKey, without
 * reflection. fromJson matches names against a prebuilt options table and skips unknown ones. It
 * fails when apiKey is null or absent. toJson writes the field through a String adapter obtained
 * from the same Moshi.
 */
package com.dorsaren.core.webview

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import com.dorsaren.core.webview.JsConfigProvider.NativeConfigs

class JsConfigProvider_NativeConfigsJsonAdapter(moshi: Moshi) : JsonAdapter<NativeConfigs>() {
    /**
     * Index 0 from selectName means the name read was apiKey.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("apiKey")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "apiKey"
    )

    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("JsConfigProvider.NativeConfigs").append(')')
    }

    override fun fromJson(reader: JsonReader): NativeConfigs? {
        var apiKey: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the option index, or -1 for any other name.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws at once; if apiKey appears twice, the last value wins.
                    apiKey = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "apiKey",
                        "apiKey", reader
                    )
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If apiKey never appeared, the missingProperty exception is thrown, carrying the reader's
        // path.
        return NativeConfigs(
            apiKey = apiKey ?: throw missingProperty("apiKey", "apiKey", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NativeConfigs?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("apiKey")
        stringAdapter.toJson(writer, value.apiKey)
        writer.endObject()
    }
}
