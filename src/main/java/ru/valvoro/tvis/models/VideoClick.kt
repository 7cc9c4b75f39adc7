/*
 * Builds a VideoClick from a click element, parsing its trimmed text as a Uri.
 */
package ru.valvoro.tvis.models

import android.net.Uri
import org.w3c.dom.Node
import ru.valvoro.tvis.extensions.text

class VideoClick(
  private val type : ClickType,
  val clickUrl : Uri
) {

  enum class ClickType {
    through, tracking, custom, nonlinearthrough
  }

  companion object {
    fun createFromXml(node: Node): VideoClick {
      val url = Uri.parse(node.text()?.trim())
      // e.g. "ClickThrough" -> "through"
      val type = node.nodeName.replace("Click", "").lowercase()
      // A name that strips to no ClickType constant makes valueOf throw IllegalArgumentException
      // out of this method.
      return VideoClick(ClickType.valueOf(type), url)
    }
  }
}
