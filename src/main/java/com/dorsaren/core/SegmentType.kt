package com.dorsaren.core

/**
 * Kind of a media segment; code is the number sent to the page in segment messages.
 */
enum class SegmentType(val code: Int) {
    /**
     * These codes are part of the page protocol, so changing one breaks segment messages the page
     * already understands.
     */
    VIDEO(1),
    AUDIO(2),
    SUBTITLES(3);

    /**
     * Matching ignores case, so "M4A" is audio. An empty or unknown extension gives VIDEO.
     */
    companion object {
        /**
         * Maps a file extension as the segment acceptor knows them (ts, m4v, m4a, m4s, mp4, vtt):
         * m4a is audio, vtt subtitles, anything else video.
         */
        fun fromExtension(extension: String): SegmentType = when (extension.lowercase()) {
            "m4a" -> AUDIO
            "vtt" -> SUBTITLES
            else -> VIDEO
        }
    }
}
