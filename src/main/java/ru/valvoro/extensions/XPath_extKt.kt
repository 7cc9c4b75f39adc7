/*
 * Reads XML nodes with XPath, giving null or an empty list rather than failing when nothing
 * matches; one XPath object is shared by every query here.
 */
package ru.valvoro.extensions

import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

import org.w3c.dom.Node
import org.w3c.dom.NodeList

private val xPath: XPath =
    XPathFactory.newInstance().newXPath()

val Node.VAST
    get(): Node? = atXPath("VAST")

// XPath(text())
fun Node.text(): String? = textContent

val Node.number
    get(): Double? = text()?.toDoubleOrNull()

val Node.bool
    // XPath(@attr = true|yes|1|false|no|0)
    get(): Boolean? = when (this.nodeValue) {
        "true", "yes", "1" -> true
        "false", "no", "0" -> false
        else -> null
    }

fun Node.atXPath(xpath: String): Node? = xpath(xpath).firstOrNull()

fun Node.xpath(xpath: String) = (xPath.evaluate(xpath, this, XPathConstants.NODESET) as NodeList?)
    ?.let { nodes ->
        (0 until nodes.length).map {
            nodes.item(it)
        }
    } ?: listOf()
