/*
 * Describes one media file of a creative and builds it from its XML node. createFromXml reads each
 * attribute with a default (empty string, 0.0 or false) when it is absent and takes the trimmed
 * node text as the URL. It then classifies the file into a FileType from its MIME type and
 * apiFramework. It never returns null, so callers recognise unusable files by fileType
 * NOT_SUPPORTED.
 */
package ru.valvoro.models

import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.bool
import ru.valvoro.extensions.number
import ru.valvoro.extensions.text

class MediaFile(
        private val ID: String,
        val url: String,
        val mimeType: String,
        /// ширина creative
        val width: Double,
        /// высота creative
        val height: Double,
        /// битрейт creative
        val bitrate: Double,
        /// bool: сохраняет ли встроенный ресурс исходное соотношение сторон
        private val maintainAspectRatio: Boolean,
        /// bool: поддерживает ли встроенный ресурс масштабируемость
        private val scalable: Boolean,
        val fileType: FileType) {
    companion object {
        fun createFromXml(node: Node): MediaFile {
            val id = node.atXPath("@id")
                    ?.text() ?: ""
            val url = node.text()
                    ?.trim() ?: ""
            // Compared exactly against the FileType lists, so the case and any surrounding
            // whitespace must match.
            val mimeType = node.atXPath("@type")
                    ?.nodeValue ?: ""
            val width = node.atXPath("@width")
                    ?.number ?: 0.0
            val height = node.atXPath("@height")
                    ?.number ?: 0.0
            val bitrate = node.atXPath("@bitrate")
                    ?.number ?: 0.0
            val maintainAspectRatio = node.atXPath("@maintainAspectRatio")
                    ?.bool ?: false
            val scalable = node.atXPath("@scalable")
                    ?.bool ?: false
            // Read only for the VPAID decision below.
            val apiFramework = node.atXPath("@apiFramework")
                    ?.text() ?: ""

            //Определяем тип creative'а
            var fileType = FileType.VIDEO
            // Checks VIDEO first, then MRAID, then VPAID. A JavaScript type counts as VPAID only
            // when apiFramework is exactly "VPAID", so "application/javascript" without that
            // framework, or any type such as "video/ogg", ends as NOT_SUPPORTED.
            if (!(fileType.mimeTypes.contains(mimeType))) {
                fileType = FileType.MRAID
                if (!(fileType.mimeTypes.contains(mimeType))) {
                    fileType = FileType.VPAID
                    if (!(fileType.mimeTypes.contains(mimeType)) || apiFramework != "VPAID") {
                        fileType = FileType.NOT_SUPPORTED
                    }
                }
            }

            return MediaFile(id,
                    url,
                    mimeType,
                    width,
                    height,
                    bitrate,
                    maintainAspectRatio,
                    scalable,
                    fileType)
        }
    }
}
