package com.dorsaren.core

/**
 * Quality of a segment; its ordinal is the number sent to the page.
 */
enum class SegmentQuality {
    /**
     * The ordinal is what the page receives, so add new entries only at the end and never reorder
     * them.
     */
    UNKNOWN,
    LOW,
    MEDIUM,
    HIGH
}
