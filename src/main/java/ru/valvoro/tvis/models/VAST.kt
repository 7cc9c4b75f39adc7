/*
 * Parses a VAST XML string into a VAST model in two steps: the String overload builds a DOM with
 * external entity loading turned off and hands the root element to the Node overload, which reads
 * the version, the Error texts and the Ad children. Ad children carrying a sequence attribute go
 * into pods paired with that sequence text, and the rest go into ads.
 */
package ru.valvoro.tvis.models

import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import ru.valvoro.tvis.extensions.atXPath
import ru.valvoro.tvis.extensions.number
import ru.valvoro.tvis.extensions.text
import ru.valvoro.tvis.extensions.xpath
import java.io.IOException
import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

class VAST(
  private val version: Double,
  val pods: List<Pair<String?, Ad?>>,
  val ads: List<Ad?>,
  private val errors: List<String>
) {
  companion object {
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun createFromXml(xmlString: String): VAST {
      val factory = DocumentBuilderFactory.newInstance()
      // Do not resolve external entities from ad markup; parsers lacking these features are left as they are
      for (feature in listOf(
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"
      )) {
        // setFeature throws ParserConfigurationException for a feature the implementation does not
        // know; catching it lets the loop go on to the next feature.
        try {
          factory.setFeature(feature, false)
        } catch (e: ParserConfigurationException) {
        }
      }
      try {
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
      } catch (e: ParserConfigurationException) {
      }
      val builder = factory.newDocumentBuilder()
      // Any external entity or DTD reference resolves to empty content
      builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
      // Malformed XML throws SAXException out of this method rather than yielding a partial model.
      val document = builder
        .parse(InputSource(StringReader(xmlString)))

      // The root element is the VAST root; a leading comment or processing instruction is skipped.
      val xml = document.documentElement
      return createFromXml(xml)
    }

    fun createFromXml(xml: Node): VAST {
      // A missing version attribute gives 0.0.
      val version = xml.atXPath("@version")?.number ?: 0.0

      val errors = xml.xpath("Error").mapNotNull { errorNode ->
        errorNode.text()?.trim()
      }

      // The two XPath queries split Ad children by whether @sequence is present, so each one lands
      // in exactly one of pods or ads.
      val pods = xml.xpath("Ad[@sequence]").map { node ->
        val ad = Ad.createFromXml(node)
        val sequence = node.atXPath("@sequence")?.text()
        sequence to ad
      }

      val ads = xml.xpath("Ad[not(@sequence)]").map { node ->
        Ad.createFromXml(node)
      }

      return VAST(version, pods, ads,errors)
    }
  }
}
