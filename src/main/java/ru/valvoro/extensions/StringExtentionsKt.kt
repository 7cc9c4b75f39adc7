/*
 * Fills placeholder keys in ad URLs and strips unfilled ones, and also parses XML and decodes URL
 * and HTML escapes. The three prepare functions all end in the same case-insensitive replace loop,
 * which URL-encodes each value before inserting it.
 */
package ru.valvoro.extensions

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

import ru.valvoro.models.Mustache

/*
* Подставляет в строку имеющиеся параметры
*/
fun String.prepareUrl(mustaches: Map<String, String>?, variables: Map<String, String>?): String {
    val mustachesCleanedUrl = processMustaches(mustaches)
    return mustachesCleanedUrl.processBrackets(variables)
}

fun String.prepareUrlWithParams(remainSec: Long?): String {
    val params = mutableMapOf<String, String>()
    // Without remainSec no key is added, so the URL comes back unchanged.
    remainSec?.let {
        params.put(Mustache.AD_SLOT_REMAIN_SEC.mustacheKey, remainSec.toString())
    }
    return processMustaches(params)
}

fun String.prepareErrorUrl(errorCode: Int): String {
    val params = mapOf("[ERRORCODE]" to errorCode.toString())
    return processMustaches(params)
}

/**
 * Each occurrence of each key is replaced regardless of case, e.g. "u?e=[errorcode]" with
 * ERRORCODE 405 gives "u?e=405"; a null or empty map returns the string as is.
 */
fun String.processMustaches(params: Map<String, String>?): String {
    var result = this
    if (!params.isNullOrEmpty()) {
        params.entries.forEach { (key, value) ->
            result = result.replace(key, Uri.encode(value), true)
        }
    }
    return result
}

fun String.clearEmptyParams(): String {
    // Non-greedy patterns drop each leftover placeholder separately, e.g. "x?a=[B]&c={{D}}"
    // becomes "x?a=&c=".
    return replace("\\{\\{.*?\\}\\}".toRegex(), "").replace("\\[.*?\\]".toRegex(), "")
}

fun String.processBrackets(variables: Map<String, String>?): String {
    var result = this
    if (!variables.isNullOrEmpty()) {
        variables.entries.forEach { (key, value) ->
            result = result.replace(key, Uri.encode(value), true)
        }
    }
    return result
}

/*
* Парсит строку как Xml и возвращает объект его значений
*/
@Throws(
    IOException::class,
    ParserConfigurationException::class,
    SAXException::class
)
fun String.toXmlDocument(): Document {
    val factory = DocumentBuilderFactory.newInstance().apply {
        // Внешние сущности не подгружаются; не все парсеры поддерживают эти флаги
        runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
    }
    return factory.newDocumentBuilder()
        .parse(InputSource(StringReader(this)))
}

fun String.decodeUrlSymbols() = URLDecoder.decode(this, "utf-8")

fun String.decodeHtmlEntities(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
    } else {
        Html.fromHtml(this).toString()
    }
