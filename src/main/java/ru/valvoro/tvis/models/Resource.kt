/*
 * Pairs a URL with its FileType as a value object.
 */
package ru.valvoro.tvis.models

class Resource(
  val url: String,
  val fileType: FileType
){
  /**
   * Hash and equality both use url and fileType, so two resources with the same pair collapse into
   * one set entry or map key.
   */
  override fun hashCode(): Int {
    var result = url.hashCode()
    result = 31 * result + fileType.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Resource) return false

    if (url != other.url) return false
    if (fileType != other.fileType) return false

    return true
  }

  override fun toString(): String {
    return "Resource(url=$url, fileType=$fileType)"
  }
}
