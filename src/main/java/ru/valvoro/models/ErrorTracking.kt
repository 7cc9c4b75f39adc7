/*
 * Defines a closed set of VAST error kinds as Throwable subclasses, so each can be thrown and
 * caught as an exception. Each kind carries a fixed numeric code and a fixed message. Because the
 * class is sealed, a when over ErrorTracking can be exhaustive, and callers can report the code
 * without extra lookup.
 */
package ru.valvoro.models

sealed class ErrorTracking : Throwable() {

    /**
     * Codes follow the VAST error code ranges: 1xx for XML problems, 3xx for wrapper and response
     * problems, 4xx for media files, 5xx for non-linear ads, 9xx for general errors.
     */
    abstract val code: Int

    class XmlParsingError : ErrorTracking() {
        /**
         * Codes 100 and 101 both fall in the XML range: 100 is for markup that fails to parse, and
         * 101 is for markup that parses but does not fit the schema.
         */
        override val code = 100
        override val message = "VAST XML parsing error"
    }

    class VastValidationError : ErrorTracking() {
        override val code = 101
        override val message = "VAST schema validation error"
    }

    /**
     * Codes 401, 403 and 405 are in the media file range and cover a missing file, unsupported
     * types on every file, and a failure during playback.
     */
    class MediaFileNotFoundError : ErrorTracking() {
        override val code = 401
        override val message = "MediaFile not found"
    }

    class MediaFilePlayingError : ErrorTracking() {
        override val code = 405
        override val message = "MediaFile display error"
    }

    class UnsupportedMediaFileError : ErrorTracking() {
        override val code = 403
        override val message = "VAST response declared unsupported MIME types for all MediaFiles"
    }

    /**
     * Codes 301, 302 and 303 are in the wrapper and response range: 301 is for a failed or
     * timed-out request, 302 for too many nested wrappers, and 303 for an empty response.
     */
    class RequestErrorOrTimeout : ErrorTracking() {
        override val code = 301
        override val message = "VAST redirect timeout reached"
    }

    class WrapperNestingLimitError : ErrorTracking() {
        override val code = 302
        override val message = "Wrapper limit reached"
    }

    class EmptyVastError : ErrorTracking() {
        override val code = 303
        override val message = "Empty VAST response returned"
    }

    /**
     * Codes 502 and 503 are in the non-linear range: 502 is for a resource that could not be
     * fetched, and 503 for one with no supported type.
     */
    class UnableFetchNonLinearAds : ErrorTracking() {
        override val code = 502
        override val message = "Unable to fetch NonLinearAds/NonLinear resource"
    }

    class CouldNotFindNonLinearResourceWithSupportedType : ErrorTracking() {
        override val code = 503
        override val message = "Couldn't find NonLinear resource with supported type"
    }

    /**
     * Code 900 is the general fallback, and code 901 narrows a general failure to VPAID.
     */
    class UndefinedVastError : ErrorTracking() {
        override val code = 900
        override val message = "Undefined VAST 3 error"
    }

    class GeneralVpaidError : ErrorTracking() {
        override val code = 901
        override val message = "General VPAID error"
    }
}
