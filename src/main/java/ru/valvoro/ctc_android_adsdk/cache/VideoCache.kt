package ru.valvoro.ctc_android_adsdk.cache

import android.content.Context
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

/**
 * Класс для управления кэшем видео
 *
 */
object VideoCache {
    /**
     * One SimpleCache per process, because a second SimpleCache on the same directory throws; all
     * callers share this instance.
     */
    private var simpleCache: SimpleCache? = null

    /**
     * Synchronized, so concurrent first calls create one cache only. Each instance is capped at
     * 32 MiB and evicted least recently used first.
     */
    @Synchronized
    fun getCache(context: Context): SimpleCache {
        if (simpleCache == null) {
            // Создание экземпляра ExoDatabaseProvider
            val dbProvider = ExoDatabaseProvider(context)

            // Размер в байтах
            val cacheSize: Long = 32 * 1024 * 1024
            // Стратегия вытеснения данных из кэша (в данном случае давно не использовавшиеся данные)
            val cacheEvictor: CacheEvictor = LeastRecentlyUsedCacheEvictor(cacheSize)
            // Создание экземпляра SimpleCache с указанием директории кэша, экземпляра CacheEvictor и экземпляра ExoDatabaseProvider
            simpleCache = SimpleCache(context.cacheDir, cacheEvictor, dbProvider)
        }
        return simpleCache!!
    }

}
