/*
 * Downloads a video URL into the shared VideoCache ahead of playback. The constructor puts an HTTP
 * source beneath a cache-backed source. preCacheVideo hands a DataSpec to cacheVideo, which writes
 * it through CacheWriter, and dispose cancels that writer.
 */
package ru.valvoro.ctc_android_adsdk.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.google.android.exoplayer2.util.Util
import ru.valvoro.ctc_android_adsdk.R

/**
 * Сервис для предварительной загрузки видео
 *
 */
class VideoPreLoadingService(context: Context) {
    private val defaultDataSourceFactory: DefaultHttpDataSource.Factory
    val cacheDataSourceFactory: CacheDataSource.Factory

    private var context: Context = context

    private var cacheWriter: CacheWriter? = null

    init {
        // The user agent is built from the app_name string, and redirects may switch between http
        // and https.
        this.defaultDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, context.getString(R.string.app_name))).setAllowCrossProtocolRedirects(true)
        // Reads go to VideoCache's single shared SimpleCache first; misses are fetched through the
        // HTTP factory and stored.
        this.cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(VideoCache.getCache(context))
            .setUpstreamDataSourceFactory(defaultDataSourceFactory)
    }

    fun preCacheVideo(videoUrl: String, onFailure: (Throwable?) -> Unit, onSuccess: () -> Unit) {
        // A blank URL returns without calling either callback.
        if (videoUrl.isBlank()) return

        val videoUri = Uri.parse(videoUrl)
        // Выполнение кешированния
        // напрямую, без отсрочки
        cacheVideo(
            DataSpec(videoUri),
            CacheWriter.ProgressListener { requestLength, bytesCached, newBytesCached ->
                val downloadedPercentage = (bytesCached * 100.0 / requestLength)
                // For example, 8388608 of 33554432 bytes logs 25.0.
                Log.i("VideoPreLoadingService", "downloadPercentage $downloadedPercentage videoUri: $videoUri")

            }, onFailure, onSuccess)
    }

    private fun cacheVideo(
        dataSpec: DataSpec,
        progressListener: CacheWriter.ProgressListener,
        onFailure: (Throwable?) -> Unit,
        onSuccess: () -> Unit

    ) {
        try {
            // Only the latest writer is kept, so dispose cancels only the most recent request.
            cacheWriter = CacheWriter(
                this.cacheDataSourceFactory.createDataSource(),
                dataSpec,
                null,
                progressListener
            )
            // cache() blocks until the request is stored, so the callbacks run on the caller's
            // thread.
            cacheWriter?.cache()
            onSuccess()

        } catch (e: Throwable) {
            // Any Throwable goes to onFailure instead of propagating.
            onFailure(e)
        }
    }


    fun dispose() {
        cacheWriter?.cancel()
    }

}
