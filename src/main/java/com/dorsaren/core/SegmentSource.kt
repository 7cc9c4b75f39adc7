package com.dorsaren.core

/**
 * Where a segment is to come from: the page (peers) or plain HTTP from the CDN.
 */
enum class SegmentSource {
    P2P,
    CDN
}
