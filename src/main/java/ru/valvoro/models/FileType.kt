/*
 * Maps each creative kind to the MIME types that identify it, and MediaFile.createFromXml tests
 * the lists in the order VIDEO, MRAID, VPAID.
 */
package ru.valvoro.models

enum class FileType(val mimeTypes: List<String>) {
    VPAID(listOf("application/javascript",
            "application/x-javascript",
            "text/javascript",
            "text/javascript1.0",
            "text/javascript1.2",
            "text/javascript1.3",
            "text/javascript1.4",
            "text/javascript1.5",
            "text/jscript",
            "text/x-javascript")),
    VIDEO(listOf("video/mp4", "video/webm")),
    MRAID(listOf("text/html")),
    /**
     * The empty list never matches anything, so this constant serves only as the fallback.
     */
    NOT_SUPPORTED(listOf());

    companion object
}
