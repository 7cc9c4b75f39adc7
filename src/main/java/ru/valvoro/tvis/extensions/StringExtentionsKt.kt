/*
 * String helpers that fill URL templates, decode HTML entities and percent-escapes, and parse XML
 * text into a DOM document; none keeps state.
 */
@file:JvmName("StringExtentionsKt")

package ru.valvoro.tvis.extensions

import android.net.Uri
import android.os.Build
import android.text.Html
import java.io.IOException
import java.io.StringReader
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException

internal fun String.prepareUrl(variables: Map<String, String>?): String {
    if (variables.isNullOrEmpty()) { // fast path
        return this
    }

    var updatedUrl: String = this

    // Keys are matched literally and ignoring case, and only the values are encoded. For example,
    // {"{{id}}": "a b"} turns "?id={{ID}}" into "?id=a%20b".
    for ((key, value) in variables) {
        updatedUrl = updatedUrl.replace(key, Uri.encode(value), ignoreCase = true)
    }
    // Any leftover {{...}} placeholder is removed lazily, one at a time, so "{{a}}x{{b}}" becomes
    // "x".
    updatedUrl = updatedUrl.replace(Regex("""\{\{.*?\}\}"""), "")

    return updatedUrl
}

internal fun String.decodeHtmlEntities(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // toString keeps only the text and drops any markup spans.
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(this).toString()
        }

/**
 * A "+" becomes a space, and a malformed %-escape throws IllegalArgumentException.
 */
internal fun String.decodeUrlSymbols(): String = URLDecoder.decode(this, "utf-8")

@Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
fun String.toXmlDocument(): Document =
    DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } } // no external entities
        .parse(InputSource(StringReader(this)))
