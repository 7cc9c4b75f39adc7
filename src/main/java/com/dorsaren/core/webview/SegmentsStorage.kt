/*
 * Synchronized map from segmentId to buffered segment data; getData hands the data out only once
 * by removing it, so a second call returns null.
 */
package com.dorsaren.core.webview

import okio.BufferedSource

class SegmentsStorage {

    private val data = mutableMapOf<String, BufferedSource>()

    @Synchronized
    fun putData(segmentId: String, buffer: BufferedSource) {
        data[segmentId] = buffer
    }

    @Synchronized
    fun getData(segmentId: String): BufferedSource? {
        return data.remove(segmentId)
    }

    @Synchronized
    fun remove(segmentId: String) {
        data.remove(segmentId)
    }

    @Synchronized
    fun clear() {
        data.clear()
    }
}
