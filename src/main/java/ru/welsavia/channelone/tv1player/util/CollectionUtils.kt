/*
 * Builds collections of URLs with null and empty entries dropped. In the two-argument variants the
 * primary url comes first, followed by the fallback urls in a random order on each call. Queue
 * variants return a ConcurrentLinkedQueue.
 */
package ru.welsavia.channelone.tv1player.util

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

object CollectionUtils {
    @JvmStatic
    fun createValidQueue(url: String?, urls: List<String>?): Queue<String> {
        val queue: Queue<String> = ConcurrentLinkedQueue()
        if (!url.isNullOrEmpty()) {
            queue.add(url)
        }
        // A null list returns only the primary url, or an empty queue. For example, url "a" with
        // urls ["b", "", "c"] gives "a" followed by "b" and "c" in random order.
        val shuffledUrls: Iterable<String> = urls?.shuffled() ?: return queue

        for (item in shuffledUrls) {
            if (!item.isNullOrEmpty()) {
                queue.add(item)
            }
        }

        return queue
    }

    @JvmStatic
    fun createValidQueue(urls: List<String?>?): Queue<String> {
        val queue: Queue<String> = ConcurrentLinkedQueue()
        val validUrls: Iterable<String?> = urls ?: return queue

        for (item in validUrls) {
            if (!item.isNullOrEmpty()) {
                queue.add(item)
            }
        }

        return queue
    }

    @JvmStatic
    fun createValidList(url: String?, urls: List<String>?): List<String> {
        val list: MutableList<String> = mutableListOf()
        if (!url.isNullOrEmpty()) {
            list.add(url)
        }
        val shuffledUrls: Iterable<String> = urls?.shuffled() ?: return list

        for (item in shuffledUrls) {
            if (!item.isNullOrEmpty()) {
                list.add(item)
            }
        }

        return list
    }
}
