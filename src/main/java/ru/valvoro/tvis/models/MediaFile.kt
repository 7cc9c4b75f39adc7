/*
 * Builds a MediaFile from one DOM element: attributes are read through XPath and the element's
 * trimmed text becomes the URL, with each absent value replaced by an empty string, 0.0 or false
 * instead of null.
 */
package ru.valvoro.tvis.models

import org.w3c.dom.Node
import ru.valvoro.tvis.extensions.atXPath
import ru.valvoro.tvis.extensions.bool
import ru.valvoro.tvis.extensions.number
import ru.valvoro.tvis.extensions.text

class MediaFile(
  private val ID: String,
  private val url: String,
  private val type: String,
  private val width: Double,
  private val height: Double,
  private val bitrate: Double,
  private val maintainAspectRatio: Boolean,
  private val scalable: Boolean,
  val fileType: FileType
) {

  companion object {
    fun createFromXml(node: Node): MediaFile {
      val id = node.atXPath("@id")?.text() ?: ""
      val source = node.text()?.trim() ?: ""
      val type  = node.atXPath("@type")?.nodeValue ?: ""
      val width = node.atXPath("@width")?.number ?: 0.0
      val height = node.atXPath("@height")?.number ?: 0.0
      val bitrate = node.atXPath("@bitrate")?.number ?: 0.0
      val maintainAspectRatio = node.atXPath("@maintainAspectRatio")?.bool ?: false
      val scalable = node.atXPath("@scalable")?.bool ?: false
      val apiFramework = node.atXPath("@apiFramework")?.text() ?: ""
      val mimeType = node.atXPath("@type")?.nodeValue ?: ""

      // VPAID creatives are treated as JS regardless of their mime type
      val fileType = when {
        FileType.VIDEO.mimeTypes.contains(mimeType) -> {
          FileType.VIDEO
        }
        FileType.HTML.mimeTypes.contains(mimeType) -> {
          FileType.HTML
        }
        // apiFramework must equal "VPAID" exactly, so "vpaid" does not select JS.
        FileType.JS.mimeTypes.contains(mimeType) || apiFramework == "VPAID" -> {
          FileType.JS
        }
        else -> {
          FileType.NOT_SUPPORTED
        }
      }

      return MediaFile(
        id,
        source,
        type,
        width,
        height,
        bitrate,
        maintainAspectRatio,
        scalable,
        fileType
      )
    }
  }
}
