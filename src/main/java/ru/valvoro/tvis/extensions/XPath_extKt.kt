/*
 * Parses XML text to its root element, then reads nodes through XPath queries, text, boolean and
 * numeric helpers that all share one XPath evaluator.
 */
@file:JvmName("XPath_extKt")

package ru.valvoro.tvis.extensions

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

private val xPath: XPath = XPathFactory.newInstance().newXPath()

internal fun String.toXml(): Node =
    DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } } // no external entities
        .parse(InputSource(StringReader(this))).documentElement

internal val Node.VAST: Node?
    get() = atXPath("VAST")

/**
 * Returns the first match in document order, or null.
 */
internal fun Node.atXPath(xpath: String): Node? = xpath(xpath).firstOrNull()

internal fun Node.text(): String? = textContent

/**
 * The path is evaluated relative to this node, and a null NodeSet yields an empty list.
 */
internal fun Node.xpath(xpath: String): List<Node> =
    (xPath.evaluate(xpath, this, XPathConstants.NODESET) as NodeList?)?.let { list ->
        ((0 until list.length).map { list.item(it) })
    } ?: emptyList()

internal val Node.bool: Boolean?
    get() = when (nodeValue) {
        "0", "no", "false" -> false
        "1", "yes", "true" -> true
        else -> null
    }

internal val Node.number: Double?
    get() = text()?.toDoubleOrNull()
