/*
 * Maps a MIME type string to one of a fixed set of categories; each enum constant carries the
 * exact MIME strings it accepts, and NOT_SUPPORTED holds none.
 */
package ru.valvoro.tvis.models

enum class FileType(val mimeTypes: List<String>) {
  JS(listOf(
      "application/javascript",
      "application/x-javascript",
      "text/javascript",
      "text/javascript1.0",
      "text/javascript1.2",
      "text/javascript1.3",
      "text/javascript1.4",
      "text/javascript1.5",
      "text/jscript",
      "text/x-javascript")
  ),
  VIDEO(listOf("video/mp4")),
  IMAGE(listOf(
      "image/bmp",
      "image/gif",
      "image/jpeg",
      "image/png")
  ),
  HTML(listOf("text/html")),
  NOT_SUPPORTED(emptyList());

  companion object {
    fun parse(text: String?): FileType {
      if (text == null) {
        return NOT_SUPPORTED
      }
      // Matching is exact and case-sensitive, so "text/html; charset=utf-8" or "Video/MP4" falls
      // through to NOT_SUPPORTED, as null does above.
      return when {
        VIDEO.mimeTypes.contains(text) -> {
          VIDEO
        }
        IMAGE.mimeTypes.contains(text) -> {
          IMAGE
        }
        HTML.mimeTypes.contains(text) -> {
          HTML
        }
        JS.mimeTypes.contains(text) -> {
          JS
        }
        else -> {
          NOT_SUPPORTED
        }
      }
    }
  }
}
