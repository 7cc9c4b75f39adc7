/*
 * Reads and writes JsHandlerError as a JSON object with status, code and reason. Reading collects
 * each field, rejects explicit nulls and skips unknown names. When status is absent, the Kotlin
 * synthetic defaults constructor is called through reflection so that status gets its default
 * value. That constructor is cached in a volatile field after the first lookup. Writing always
 * emits all three fields.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class JsHandlerErrorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<JsHandlerError>() {
    /**
     * selectName returns 0, 1 and 2 in this order, and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "code", "reason")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "status",
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
            "code")

    /**
     * Volatile, so a constructor found on one thread is visible to other threads; a race only
     * repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<JsHandlerError>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("JsHandlerError").append(')')
    }

    override fun fromJson(reader: JsonReader): JsHandlerError {
        var status: String? = null
        var code: Int? = null
        var reason: String? = null
        // A set bit 0 tells the defaults constructor to use the default for status; reading status
        // clears it.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    status = stringAdapter.fromJson(reader)
                    if (status == null) {
                        throw Util.unexpectedNull("status",
                                "status", reader)
                    }
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    code = intAdapter.fromJson(reader)
                    if (code == null) {
                        throw Util.unexpectedNull("code",
                                "code", reader)
                    }
                }
                2 -> {
                    reason = stringAdapter.fromJson(reader)
                    if (reason == null) {
                        throw Util.unexpectedNull("reason",
                                "reason", reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xfffffffe only when status was read, so the plain constructor is
        // enough. For example, {"code":1000,"reason":"x"} leaves the mask at -1 and takes the
        // reflection path below.
        if (mask0 == 0xfffffffe.toInt()) {
            return JsHandlerError(
                status = status!!,
                code = code ?: throw Util.missingProperty("code", "code", reader),
                reason = reason ?: throw Util.missingProperty("reason", "reason", reader)
            )
        }
        val localConstructor: Constructor<JsHandlerError> = this.constructorRef ?:
                JsHandlerError::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // The mask and the trailing null fill the extra parameters that the synthetic defaults
        // constructor declares.
        return localConstructor.newInstance(
            status,
            code ?: throw Util.missingProperty("code", "code", reader),
            reason ?: throw Util.missingProperty("reason", "reason", reader),
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: JsHandlerError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("code")
        intAdapter.toJson(writer, value_.code)
        writer.name("reason")
        stringAdapter.toJson(writer, value_.reason)
        writer.endObject()
    }
}
