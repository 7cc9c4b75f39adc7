package com.dorsaren.core.webview

import java.util.concurrent.atomic.AtomicLong

/**
 * Hands out request ids unique within one bridge, for messages in both directions.
 */
class RequestIdProvider {
    private val lastId = AtomicLong()

    /**
     * Every read yields a fresh id. The first is "1", so "0" is never handed out.
     */
    val requestId: String get() = lastId.incrementAndGet().toString()
}
