/*
 * Holds one shared OkHttpClient that resolves hosts under a time limit and answers "file:" URLs
 * locally instead of over the network. getData rewrites a "file:" URL to the virtual host before
 * building the Request, and the interceptor reverses that rewrite to read the file. touch sends a
 * request and discards the response. error expands URL patterns with a code and touches each one
 * in turn.
 */
package ru.valvoro.tvis.network

import android.net.Uri
import android.util.Log

import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

import ru.valvoro.extensions.prepareErrorUrl

object NetworkManager {
    data class ResponseResult(val body: String, val code: Int)

    // Resolves the host on a separate thread with a 10 second limit; any failure yields an empty list
    private val DNS = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {

            // A new single-thread executor is created per lookup and shut down in finally, so no
            // thread outlives the call.
            val executor: ExecutorService = Executors.newSingleThreadExecutor()
            val future: Future<List<InetAddress>> = executor.submit(Callable<List<InetAddress>> {
                InetAddress.getAllByName(hostname).toList()
            })

            try {
                // Blocks at most 10 seconds; any exception falls through to the empty list below.
                return future.get(10000L, TimeUnit.MILLISECONDS)
            } catch (ignore: UnknownHostException) {
            } catch (ignore: TimeoutException) {
                if (!future.isCancelled || !future.isDone) {
                    // Interrupts the resolver thread so a stuck lookup does not keep running after
                    // the timeout.
                    future.cancel(true)
                }
            } catch (ignore: Exception) {
            } finally {
                executor.shutdown()
            }
            return listOf<InetAddress>()
        }
    }

    // Serves "file:" URLs by mapping them to a virtual https host and reading the file directly
    object OkHttpFileUrlHandler : okhttp3.Interceptor {
        fun rewrittenIfFileSchemeUrl(url: String): String {
            return if (url.startsWith("file:")) {
                url.replaceFirst(
                    "file:",
                    "https://filesystem.local"
                )
            } else {
                url
            }
        }

        private fun restoreFileUrl(fakeUrl: String): String {
            return fakeUrl.replaceFirst(
                "https://filesystem.local",
                "file:"
            )
        }

        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            val request = chain.request()

            val url = request.url
            val urlStr = url.toString()

            val realHost = url.host

            // Only requests to the virtual host are served from disk; all others go through the
            // normal chain and DNS.
            return if (realHost == "filesystem.local") {
                val realUrl = restoreFileUrl(urlStr)
                try {
                    // URL.readBytes loads the whole file into memory, and the body has a null
                    // media type. Exceptions other than FileNotFoundException propagate to the
                    // caller.
                    okhttp3.Response.Builder()
                        .body(okhttp3.ResponseBody.create(null, URL(realUrl).readBytes()))
                        .code(200)
                        .message("Some file")
                        .protocol(Protocol.HTTP_1_0)
                        .request(request)
                        .build()
                } catch (e: FileNotFoundException) {
                    // A missing file becomes a synthetic 404 with an empty body, so callers see a
                    // status code instead of an exception.
                    okhttp3.Response.Builder()
                        .body(okhttp3.ResponseBody.create(null, ""))
                        .code(404)
                        .message(e.message ?: "File not found ($realUrl)")
                        .protocol(Protocol.HTTP_1_0)
                        .request(request)
                        .build()
                }
            } else {
                chain.proceed(request)
            }
        }
    }

    /**
     * The 5 second connect timeout applies after the DNS lookup, which has its own 10 second
     * limit.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .dns(DNS)
        .connectTimeout(5000, TimeUnit.MILLISECONDS)
        .addInterceptor(OkHttpFileUrlHandler)
        .build()

    fun getData(
        urlStr: String, forceHttps: Boolean, userAgent: String
    ): Deferred<ResponseResult> =
        GlobalScope.async(Dispatchers.IO) {
            val processedUrl = OkHttpFileUrlHandler.rewrittenIfFileSchemeUrl(urlStr)
            // A rewritten file URL already starts with https, so forcing https leaves it
            // unchanged.
            val finalUrl = if (forceHttps) toHttpsScheme(processedUrl) else processedUrl
            val request = Request.Builder()
                .url(finalUrl)
                .header("User-Agent", userAgent)
                .build()

            // Exceptions are not caught here; they surface when the Deferred is awaited.
            val res = client.newCall(request).execute()
            val code = res.code
            // Reads the full body as a string; a null body yields an empty string.
            val body = res.body?.string() ?: ""
            return@async ResponseResult(body, code)
        }

    suspend fun touch(
        uri: Uri, forceHttps: Boolean, customUserAgent: String
    ) {
        // An empty Uri is skipped without any request or log.
        if (Uri.EMPTY == uri) return

        val url =
            if (forceHttps) toHttpsScheme(uri.toString()) else uri.toString()
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", customUserAgent)
                .build()
            // The response is closed at once to release the connection, since only the side effect
            // of the request matters.
            client.newCall(request).execute().close()
            Log.d("REQUEST", url)
        } catch (e: java.lang.Exception) {
            Log.e("REQUEST_EXCEPTION", "Request error for uri: $uri\n${e.message}")
        }
    }

    suspend fun error(
        code: Int,
        urls: List<String>,
        forceHttps: Boolean,
        userAgent: String
    ) {
        withContext(Dispatchers.IO) {
            // Touches run one after another. Because touch catches its own exceptions, one failing
            // URL does not stop the rest.
            urls
                .map { errorUrlPattern -> Uri.parse(errorUrlPattern.prepareErrorUrl(code)) }
                .forEach {
                    touch(it, forceHttps, userAgent)
                }
        }
    }

    private fun toHttpsScheme(url: String) =
        url.replaceFirst("http://", "https://")
}
