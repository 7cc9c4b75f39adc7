package ru.welsavia.channelone.tv1player.api

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit with the config's timeouts (milliseconds; zero or less keeps OkHttp's default). Every
 * API takes a full @Url, so the base URL only satisfies the builder.
 */
object RetrofitOkHttpClient {
    private const val STAB_URL = "https://example.com/"

    @JvmStatic
    fun getClient(context: Context?, connectTimeoutMs: Long, readTimeoutMs: Long): Retrofit {
        val builder = OkHttpClient.Builder()
        // A non-positive timeout is skipped, because OkHttp treats 0 as no timeout at all. The
        // default of 10 seconds stays instead.
        if (connectTimeoutMs > 0) builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
        if (readTimeoutMs > 0) builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
        // Every call builds a new OkHttpClient with its own connection pool, so callers should
        // keep the result, not call this per request.
        return Retrofit.Builder()
            .client(builder.build())
            .baseUrl(STAB_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}

/** One shared client with default settings for the small side requests. */
object RetrofitSimpleClient {
    private const val STAB_URL = "https://example.com/"

    /**
     * Built once on first use and shared, so all side requests reuse one connection pool.
     */
    private val sharedOkHttpClient: OkHttpClient by lazy { OkHttpClient() }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .client(sharedOkHttpClient)
            .baseUrl(STAB_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @JvmStatic
    fun getClient(): Retrofit = retrofit

    @JvmStatic
    fun getOkHttpClient(): OkHttpClient = sharedOkHttpClient
}
