/*
 * Holds the callbacks and settings that decide which URLs are segments or manifests, what type and
 * quality a segment has, and where the script lives. The Builder starts every option at a default
 * and lets some be replaced through chained setters. build copies the builder's current values
 * into a configuration whose properties cannot be reassigned.
 */
package com.dorsaren.core

import android.net.Uri

/**
 * Configuration of Teleport for Android objects.
 */
public class TeleportConfiguration private constructor(builder: Builder) {
    /**
     * Each property is read from the builder once, at construction, so builder changes made after
     * build do not reach an existing configuration.
     */
    public val apiKey: String = builder.apiKey
    public val segmentAcceptor: (Uri) -> Boolean = builder.segmentAcceptor
    public val manifestAcceptor: (Uri) -> Boolean = builder.manifestAcceptor
    public val scriptUri: String = builder.scriptUri
    public val bufferSizeGetter: () -> Double = builder.bufferSizeGetter
    public val segmentTypeGetter: (Uri) -> SegmentType = builder.segmentTypeGetter
    public val urlCleaner: (String) -> String = builder.urlCleaner
    public val segmentResolver: (Uri, SegmentType, SegmentQuality) -> SegmentSource?  = builder.segmentResolver
    public val timeslotParser: (Uri) -> Double = builder.timeslotParser
    public val qualityGetter: (Uri) -> SegmentQuality = builder.qualityGetter

    /**
     * Builder for creating [TeleportConfiguration]
     *
     */
    public class Builder(public val apiKey: String) {
        companion object {
            /**
             * Searched rather than fully matched, so a path such as "/v/seg12.m4s" is accepted
             * because it ends in one of the listed extensions.
             */
            private val defaultSegmentsRegex = """.ts$|.m4v$|.m4a$|.m4s$|.mp4$|.vtt$""".toRegex()
        }

        /**
         * A null path is treated as "" and is never accepted.
         */
        private val defaultSegmentAcceptor: (Uri) -> Boolean = { uri -> defaultSegmentsRegex.containsMatchIn(uri.path ?: "") }
        public var segmentAcceptor: (Uri) -> Boolean = defaultSegmentAcceptor
            private set

        /**
         * Takes text after the last dot of the last path segment, e.g. "/v/seg12.ts" gives "ts";
         * no dot gives the whole segment, no segment gives "" (both video).
         */
        private val defaultSegmentTypeGetter: (Uri) -> SegmentType = { uri -> SegmentType.fromExtension(uri.lastPathSegment?.substringAfterLast('.') ?: "") }
        public var segmentTypeGetter: (Uri) -> SegmentType = defaultSegmentTypeGetter
            private set

        /**
         * By default no URL is resolved to a SegmentSource.
         */
        private val defaultSegmentResolver: (Uri, SegmentType, SegmentQuality) -> SegmentSource? = { _, _, _ -> null }
        public var segmentResolver: (Uri, SegmentType, SegmentQuality) -> SegmentSource? = defaultSegmentResolver
            private set

        /**
         * Only the path is checked, so a query string after ".m3u8" does not prevent a match; a
         * null path gives false.
         */
        private val defaultManifestAcceptor: (Uri) -> Boolean = { uri -> uri.path?.endsWith(".m3u8") ?: false }
        public var manifestAcceptor: (Uri) -> Boolean = defaultManifestAcceptor
            private set

        /**
         * Identity by default: URLs pass through unchanged.
         */
        private val defaultUrlCleaner: (String) -> String = { url -> url }
        public var urlCleaner: (String) -> String = defaultUrlCleaner
            private set

        /**
         * Without a setter call the buffer size is reported as 0.0.
         */
        public var bufferSizeGetter: () -> Double = { 0.0 }
            private set
        public var scriptUri: String =
            "https://cdn.teleport.media/dev/teleport.for.android.js"
            private set

        /**
         * Both parsers default to "none" for every URL: timeslot 0 and unknown quality.
         */
        private val defaultTimeslotParser: (Uri) -> Double = { 0.0 }
        public var timeslotParser: (Uri) -> Double = defaultTimeslotParser
            private set

        private val defaultQualityGetter: (Uri) -> SegmentQuality = { SegmentQuality.UNKNOWN }
        public var qualityGetter: (Uri) -> SegmentQuality = defaultQualityGetter
            private set

        /**
         * Each setter replaces one option and returns the same builder, so calls can be chained
         * before build.
         */
        public fun setSegmentAcceptor(acceptor: (Uri) -> Boolean): Builder {
            this.segmentAcceptor = acceptor
            return this
        }

        public fun setSegmentTypeGetter(getter: (Uri) -> SegmentType): Builder {
            this.segmentTypeGetter = getter
            return this
        }

        public fun setUrlCleaner(cleaner: (String) -> String): Builder {
            this.urlCleaner = cleaner
            return this
        }

        public fun setBufferSizeGetter(getter: () -> Double): Builder {
            this.bufferSizeGetter = getter
            return this
        }

        public fun setScriptUrl(scriptUri: String): Builder {
            this.scriptUri = scriptUri
            return this
        }

        /**
         * build can be called more than once; each call captures the builder's values at that
         * moment.
         */
        public fun build(): TeleportConfiguration {
            return TeleportConfiguration(this)
        }
    }
}
