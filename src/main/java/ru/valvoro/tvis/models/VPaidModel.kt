/*
 * Bundles what is gathered about one VPAID creative into an immutable value visible only inside
 * its module. Equality, hashing and toString are written out by hand over all thirteen constructor
 * properties, so a new property has to be added to all three to keep equal objects hashing alike.
 */
package ru.valvoro.tvis.models

import android.net.Uri

internal class VPaidModel(
  val width: Int,
  val height: Int,
  val scalable: Boolean,
  val params: String,
  val parameters: List<Params>,
  val extensions: List<Extension>,
  val videoClicks: List<VideoClick>,
  val videoClicksTracking: List<Uri>,
  val impressions: List<String>,
  val trackingEvents: List<TrackingEvent>,
  val minSuggestedDuration: Int,
  val bitrate: Long,
  val vpaidViewMode: ViewMode
) {
  /**
   * VPAID view modes:
   * normal - linear or nonlinear ad is playing within the player with minimal modification
   * thumbnail - a thumb nail ad is served for purely informational purposes
   * fullscreen - the linear ad is in full screen mode (where video is shown full screen or near full screen)
   */
  enum class ViewMode(val value: String) {
    /**
     * value holds the lowercase string form of each mode, apart from the uppercase constant name.
     */
    NORMAL("normal"), THUMBNAIL("thumbnail"), FULLSCREEN("fullscreen")
  }

  /**
   * Params compares, hashes and prints by url and fileType alone, the same shape as Resource.
   */
  class Params(
    val url: String,
    val fileType: FileType
  ) {
    override fun hashCode(): Int {
      var result = url.hashCode()
      result = 31 * result + fileType.hashCode()
      return result
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Params) return false

      if (url != other.url) return false
      if (fileType != other.fileType) return false

      return true
    }

    override fun toString(): String {
      return "Params(url=$url, fileType=$fileType)"
    }
  }

  /**
   * Folds each property in with the factor 31, in the same order as equals checks them; Int
   * overflow simply wraps, and the Boolean maps to 1 or 0.
   */
  override fun hashCode(): Int {
    var result = width
    result = 31 * result + height
    result = 31 * result + (if (scalable) 1 else 0)
    result = 31 * result + params.hashCode()
    result = 31 * result + parameters.hashCode()
    result = 31 * result + extensions.hashCode()
    result = 31 * result + videoClicks.hashCode()
    result = 31 * result + videoClicksTracking.hashCode()
    result = 31 * result + impressions.hashCode()
    result = 31 * result + trackingEvents.hashCode()
    result = 31 * result + minSuggestedDuration
    result = 31 * result + bitrate.hashCode()
    result = 31 * result + vpaidViewMode.hashCode()
    return result
  }

  /**
   * List properties compare element by element with equals; TrackingEvent and VideoClick define no
   * equals of their own, so those lists match only when they hold the very same instances.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VPaidModel) return false

    if (width != other.width) return false
    if (height != other.height) return false
    if (scalable != other.scalable) return false
    if (params != other.params) return false
    if (parameters != other.parameters) return false
    if (extensions != other.extensions) return false
    if (videoClicks != other.videoClicks) return false
    if (videoClicksTracking != other.videoClicksTracking) return false
    if (impressions != other.impressions) return false
    if (trackingEvents != other.trackingEvents) return false
    if (minSuggestedDuration != other.minSuggestedDuration) return false
    if (bitrate != other.bitrate) return false
    if (vpaidViewMode != other.vpaidViewMode) return false

    return true
  }

  override fun toString(): String {
    return "VPaidModel(width=$width, height=$height, scalable=$scalable, params=$params, parameters=$parameters, extensions=$extensions, videoClicks=$videoClicks, videoClicksTracking=$videoClicksTracking, impressions=$impressions, trackingEvents=$trackingEvents, minSuggestedDuration=$minSuggestedDuration, bitrate=$bitrate, vpaidViewMode=$vpaidViewMode)"
  }
}
