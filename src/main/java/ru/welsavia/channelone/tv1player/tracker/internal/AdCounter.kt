/*
 * Counts ad requests and ad plays in atomic counters that may be bumped from any thread, and
 * reports both as strings keyed by Mustache entries.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import java.util.concurrent.atomic.AtomicInteger
import ru.welsavia.channelone.tv1player.url.Mustache

internal class AdCounter {

    private val playAdCount = AtomicInteger(0)
    private val requestAdCount = AtomicInteger(0)

    fun onAdPlay() {
        playAdCount.incrementAndGet()
    }

    fun onAdRequest() {
        requestAdCount.incrementAndGet()
    }

    fun resetCounters() {
        playAdCount.set(0)
        requestAdCount.set(0)
    }

    fun getCounterValues(): MutableMap<Mustache, String> {
        return mutableMapOf<Mustache, String>().apply {
            put(Mustache.AD_REQUEST_NUM, requestAdCount.get().toString())
            // Plays go under CREATIVE_NUM, so 5 requests and 3 plays give "5" and "3".
            put(Mustache.CREATIVE_NUM, playAdCount.get().toString())
        }
    }
}
