/*
 * Turns segment text into a readable byte source, and bytes back into text, in either Base64 or
 * ISO-8859-1. Both convert overloads pick a converter by Type and delegate to it; each converter
 * is created lazily on first use and then reused.
 */
package com.dorsaren.core.webview

import okio.Buffer
import okio.BufferedSource
import okio.ByteString.Companion.decodeBase64

/**
 * Class is responsible for converting segment data to other encoding
 * and backward
 */
class SegmentDataConverter {

    fun convert(type: Type, data: String): BufferedSource {
        return getConverter(type).convert(data)
    }

    fun convert(type: Type, data: BufferedSource): String {
        return getConverter(type).convert(data)
    }

    /**
     * UNKNOWN has no converter and throws IllegalArgumentException.
     */
    private fun getConverter(type: Type): DataConverter {
        return when (type) {
            Type.BASE64 -> base64Converter
            Type.ISO_8859_1 -> iso88591Converter
            else -> throw IllegalArgumentException("Unknown type of converter")
        }
    }

    private val base64Converter: DataConverter by lazy {
        Base64Converter()
    }

    private val iso88591Converter: DataConverter by lazy {
        Iso88591Converter()
    }

    interface DataConverter {
        fun convert(data: String): BufferedSource
        fun convert(data: BufferedSource): String
    }

    /**
     * Base64 conversion based on okio
     */
    private class Base64Converter : DataConverter {

        override fun convert(data: String): BufferedSource {
            val buffer = Buffer()
            buffer.write(
                data.decodeBase64() ?: throw IllegalStateException("Can`t decode Base64")
            )
            return buffer
        }

        override fun convert(data: BufferedSource): String {
            // readByteString drains the whole source, so the source is empty afterwards.
            return data.readByteString().base64()
        }
    }

    private class Iso88591Converter : DataConverter {

        override fun convert(data: String): BufferedSource {
            val buffer = Buffer()
            // ISO-8859-1 maps each char up to U+00FF to exactly one byte, so text produced by the
            // reverse convert round-trips byte for byte.
            val bytes = data.toByteArray(Charsets.ISO_8859_1)
            buffer.write(bytes)
            return buffer
        }

        override fun convert(data: BufferedSource): String {
            return data.readByteString().string(Charsets.ISO_8859_1)
        }
    }

    enum class Type(val encoding: String) {
        BASE64("base64"),
        ISO_8859_1("iso-8859-1"),
        UNKNOWN("")
    }
}
