package ru.welsavia.channelone.tv1player.tracker.internal

import ru.welsavia.channelone.tv1player.url.Mustache

/**
 * Counts the time the content spent buffering, paused and blacked out since each counter was last
 * reported (a reported counter is reset by the mustache resolver).
 */
internal class TimeCountsResolver {
    private val totals = HashMap<Mustache, Long>()
    private val startedAt = HashMap<Mustache, Long>()
    /**
     * Counts every startBuffering call, even one made while the buffering counter is already
     * running.
     */
    private var bufferingCount = 0

    @Synchronized
    fun startBuffering() {
        bufferingCount++
        start(Mustache.BUFFERING_MSEC)
    }

    @Synchronized
    fun stopBuffering() = stop(Mustache.BUFFERING_MSEC)

    @Synchronized
    fun startPause() = start(Mustache.PAUSE_SEC)

    @Synchronized
    fun stopPause() = stop(Mustache.PAUSE_SEC)

    @Synchronized
    fun startBlackout() = start(Mustache.BLACKOUT_SEC)

    @Synchronized
    fun stopBlackout() = stop(Mustache.BLACKOUT_SEC)

    private fun start(mustache: Mustache) {
        // A repeated start keeps the first start time, so an interval is never counted twice.
        if (!startedAt.containsKey(mustache)) startedAt[mustache] = System.currentTimeMillis()
    }

    private fun stop(mustache: Mustache) {
        // A stop with no running interval does nothing.
        val start = startedAt.remove(mustache) ?: return
        totals[mustache] = (totals[mustache] ?: 0L) + System.currentTimeMillis() - start
    }

    private fun currentMs(mustache: Mustache): Long {
        // A running interval is included without stopping it. For example, 2500 ms stored plus 700
        // ms running gives BUFFERING_SEC "3".
        val running = startedAt[mustache]?.let { System.currentTimeMillis() - it } ?: 0L
        return (totals[mustache] ?: 0L) + running
    }

    /** The counters as mustache values: buffering in ms and s with its count, pause and blackout in s. */
    @Synchronized
    fun getTimeCounterValues(): Map<Mustache, String> = mapOf(
        Mustache.BUFFERING_MSEC to currentMs(Mustache.BUFFERING_MSEC).toString(),
        Mustache.BUFFERING_SEC to (currentMs(Mustache.BUFFERING_MSEC) / 1000).toString(),
        Mustache.BUFFERING_COUNT to bufferingCount.toString(),
        Mustache.PAUSE_SEC to (currentMs(Mustache.PAUSE_SEC) / 1000).toString(),
        Mustache.BLACKOUT_SEC to (currentMs(Mustache.BLACKOUT_SEC) / 1000).toString()
    )

    /** Starts the counter of a reported mustache again from zero. */
    @Synchronized
    fun resetTimer(mustache: Mustache) {
        // BUFFERING_SEC and BUFFERING_COUNT share the ms counter, so resetting any of the three
        // resets all of them.
        val key = if (mustache == Mustache.BUFFERING_SEC || mustache == Mustache.BUFFERING_COUNT) Mustache.BUFFERING_MSEC else mustache
        totals.remove(key)
        // A running interval keeps running but counts from now.
        if (startedAt.containsKey(key)) startedAt[key] = System.currentTimeMillis()
        if (key == Mustache.BUFFERING_MSEC) bufferingCount = 0
    }

    @Synchronized
    fun release() {
        totals.clear()
        startedAt.clear()
        bufferingCount = 0
    }
}
