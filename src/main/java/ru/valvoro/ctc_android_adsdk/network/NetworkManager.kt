/*
 * Makes HTTP GET requests for ad markup and for tracking pixels through one shared OkHttp client
 * whose DNS lookups have a time limit. Each request first checks the URL host against the allowed
 * domain masks in the settings, may rewrite the URL to HTTPS, and sends the configured User-Agent.
 * getData returns the response body or a no-banner XML stub. touch reports the status to an
 * optional callback. error fills in error codes and sends the tracking requests one after another.
 */
package ru.valvoro.ctc_android_adsdk.network

import android.net.Uri
import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvoro.extensions.prepareErrorUrl
import ru.valvoro.models.ErrorTracking
import ru.valvoro.models.HttpClientSettings

internal object NetworkManager {

    // Resolves host names on a separate thread so the lookup can be bounded by a timeout
    private val DNS: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // A new executor is made for each lookup and shut down in the finally block, so no
            // worker thread outlives the call.
            val executor = Executors.newSingleThreadExecutor()
            val future = executor.submit(Callable { InetAddress.getAllByName(hostname).toList() })
            return try {
                // After 10 seconds without an answer, the lookup gives up. Every failure returns
                // an empty list instead of throwing.
                future.get(10000, TimeUnit.MILLISECONDS)
            } catch (e: UnknownHostException) {
                emptyList()
            } catch (e: TimeoutException) {
                if (!future.isCancelled || !future.isDone) {
                    future.cancel(true)
                }
                emptyList()
            } catch (e: Exception) {
                emptyList()
            } finally {
                executor.shutdown()
            }
        }
    }

    /**
     * All requests share this client. The 5-second connect timeout comes on top of the time the
     * DNS lookup takes.
     */
    private val client = OkHttpClient.Builder()
        .dns(DNS)
        .connectTimeout(5000, TimeUnit.MILLISECONDS)
        .build()


    @JvmSynthetic
    suspend fun getData(urlStr: String, settings: HttpClientSettings?): Deferred<String> = coroutineScope {
        async( Dispatchers.IO) {
            val (useHttps, userAgent, allowedAdvertDomains) = settings
                ?: HttpClientSettings()
            // A URL with no host gets the same no-banner stub as a host that is not allowed.
            val host = Uri.parse(urlStr).host ?: return@async """<?xml version="1.0"?><nobanner></nobanner>"""
            val isHostAllowed = host.isDomainAllowed(allowedAdvertDomains)
            if (!isHostAllowed)
                return@async """<?xml version="1.0"?><nobanner></nobanner>"""

            val url = if (useHttps) urlStr.toHttpsScheme() else urlStr

            val request = Request.Builder().url(url)
                .header("User-Agent", userAgent)
                .build()

            val call = client.newCall(request)
            val response = call.execute()
            // A missing body becomes an empty string.
            response.body?.string() ?: ""
        }
    }

    @JvmSynthetic
    suspend fun touch(uri: Uri, settings: HttpClientSettings?, function: ((Boolean, String, Int) -> Unit)? = null) {
        // Null settings fall back to the defaults of HttpClientSettings.
        val (useHttps, userAgent, allowedAdvertDomains) = settings
            ?: HttpClientSettings()

        if (Uri.EMPTY == uri) return
        val host = uri.host
        // A URI with no host skips the domain check and is still requested.
        if (host != null) {
            val isHostAllowed = host.isDomainAllowed(allowedAdvertDomains)
            if (!isHostAllowed)
                return
        }

        val url = if (useHttps) uri.toString().toHttpsScheme() else uri.toString()
        try {
            val request = Request.Builder().url(url)
                .header("User-Agent", userAgent)
                .build()

            val call = client.newCall(request)
            val response = call.execute()
            // Only the code is read, so the response is closed at once.
            response.close()

            url.split("?")[0].let { trackingUrl ->
                if (response.code in 400..599) {
                    function?.invoke(false, trackingUrl, response.code)
                } else {
                    function?.invoke(true, trackingUrl, response.code)
                }
            }
        } catch (e: Exception) {
            // After an exception the callback is not called.
            Log.e("REQUEST_EXCEPTION", "Request error for uri: $uri\n${e.message}")
        }
    }

    @JvmSynthetic
    suspend fun error(errorTracking: ErrorTracking, urls: List<String>, settings: HttpClientSettings?) {
        withContext(Dispatchers.IO) {
            // The URIs are requested one by one, without a callback.
            urls.map { Uri.parse(it.prepareErrorUrl(errorTracking.code)) }.forEach { uri ->
                touch(uri, settings)
            }
        }
    }

    fun String.isDomainAllowed(allowedAdvertDomains: List<String>): Boolean {
        // An empty list allows every host.
        if (allowedAdvertDomains.isEmpty())
            return true

        // For example, "*.ads.net" becomes "^.+\.ads\.net$". It matches "cdn.ads.net" but not
        // "ads.net".
        return allowedAdvertDomains.any { domainMask ->
            domainMask.escapeDomainMask().containsMatchIn(this)
        }
    }

    // Turns a domain mask such as "*.example" into an anchored regex
    private fun String.escapeDomainMask() = replace(".", "\\.").replace("*", ".+").toRegex()
        .run { "^$this$".toRegex() }

    private fun String.toHttpsScheme() = replaceFirst("http://", "https://")
}
