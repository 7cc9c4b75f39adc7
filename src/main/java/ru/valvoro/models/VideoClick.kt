package ru.valvoro.models

import android.net.Uri
import org.w3c.dom.Node
import ru.valvoro.extensions.text

/**
 * Optional object for data related to video ad clicks.
 */
class VideoClick(
        /**
         * Type of Clickthrough object.
         */
        val type: ClickType,
        /**
         * url to open on viewer click.
         */
        val clickUrl: Uri?
) {

    /**
     * Type of Clickthrough object.
     */
    enum class ClickType {
        /**
         * Entry names must equal the lowercased element name without "Click", e.g.
         * "NonLinearClickThrough" -> "nonlinearthrough"; renaming one breaks parsing.
         */
        through,
        tracking,
        custom,
        nonlinearthrough,
        ;
    }

    companion object {

        fun createFromXml(node: Node): VideoClick {
            val clickUri = node.text()?.trim()?.let { Uri.parse(it) }
            // Element name without "Click", e.g. "ClickThrough" -> "through"
            val clickTypeString = node.nodeName.replace("Click", "").lowercase()
            // valueOf throws IllegalArgumentException for any element name with no matching entry.
            val type = ClickType.valueOf(clickTypeString)
            return VideoClick(
                    type = type,
                    clickUrl = clickUri,
            )
        }
    }

}
