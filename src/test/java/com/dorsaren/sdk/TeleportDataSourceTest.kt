/*
 * These Robolectric tests drive the Teleport data source and its WebView bridge against a local
 * HTTP server. Each test gets a new TeleportApi with the configured script URL and a buffer size
 * getter of 12.5. Page acts for the page script: it calls the JavaScript bridge directly and
 * answers each evaluated script so the next one can run. Reads that wait on page answers run on
 * the loader thread, while the test thread pumps the main looper through waitFor. tearDown stops
 * the loader and releases the API.
 */
package com.dorsaren.sdk

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.dorsaren.core.OkHttpProvider
import com.dorsaren.core.TeleportApi
import com.dorsaren.core.TeleportConfiguration
import com.dorsaren.core.utils.addRangeHeader
import com.dorsaren.core.webview.JavaScriptBridge
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.Future
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.welsavia.channelone.tv1player.player.ValvoroTVPlayerFragment
import tv.federal.WithStandInServer
import tv.federal.online.R
import tv.federal.ui.player.fragments.ValvoroPlayerFragment
import tv.federal.ui.player.models.ValvoroPlayerChannel

@RunWith(RobolectricTestRunner::class)
class TeleportDataSourceTest : WithStandInServer() {

    private lateinit var api: TeleportApi
    private lateinit var page: Page
    /**
     * This single thread takes the reads that block until the page answers, so the test thread
     * stays free to run the main looper.
     */
    private val loader = Executors.newSingleThreadExecutor()

    @Before
    fun setUp() {
        // The key "key-1" comes back later in the JSON from getConfig.
        val configuration = TeleportConfiguration.Builder("key-1")
            .setScriptUrl("${server.baseUrl()}/teleport/teleport.for.android.js")
            .setBufferSizeGetter { 12.5 }
            .build()
        api = TeleportApi(RuntimeEnvironment.getApplication(), configuration)
        page = Page(api)
    }

    @After
    fun tearDown() {
        loader.shutdownNow()
        // shutdownNow interrupts any read still waiting on the loader before the API is released.
        api.release()
    }

    @Test
    fun readsManifestAndSegmentThroughTheDataSource() {
        // page.ready is never called here, yet both reads complete from the server, as its
        // recorded requests show.
        val source = TeleportDataSourceFactory(api).createDataSource()

        val manifest = read(source, DataSpec(url("hls/news/media.m3u8")))
        val segment = read(source, DataSpec(url("hls/news/segment0.ts")))

        assertArrayEquals(file("hls/news/media.m3u8"), manifest)
        assertArrayEquals(file("hls/news/segment0.ts"), segment)
        assertTrue(server.requests().containsAll(listOf("GET /hls/news/media.m3u8", "GET /hls/news/segment0.ts")))
        // The WebView holds the page with the configured script; once the page asks for its config
        // it gets the API key and the manifest message queued for it.
        assertTrue(page.shadow.lastLoadDataWithBaseURL.data.contains("src=\"${server.baseUrl()}/teleport/teleport.for.android.js\""))
        assertEquals("{\"apiKey\":\"key-1\"}", page.bridge.getConfig())
        // The first script the native side runs after the reads is the open message for the
        // manifest.
        val script = page.nextScript()
        assertTrue(script, script.startsWith("androidBridgeSend(\"segment.open\",") && script.contains("hls/news/media.m3u8"))
    }

    @Test
    fun rangeRequestsReadOnlyTheAskedBytes() {
        val source = TeleportDataSourceFactory(api).createDataSource()
        val whole = file("hls/news/segment2.ts")

        // The stand-in answers 200 with the whole file: the handler skips to the range start.
        val middle = read(source, DataSpec(url("hls/news/segment2.ts"), 10, 20))
        // From 0 no range is asked; the length given cuts the read.
        val head = read(source, DataSpec(url("hls/news/segment2.ts"), 0, 20))

        // Position 10 with length 20 covers bytes 10 to 29, which is copyOfRange(10, 30).
        assertArrayEquals(whole.copyOfRange(10, 30), middle)
        assertArrayEquals(whole.copyOfRange(0, 20), head)
        // With no length, the read still starts at the position.
        assertArrayEquals(whole.copyOfRange(10, whole.size), read(source, DataSpec(url("hls/news/segment2.ts"), 10, C.LENGTH_UNSET.toLong())))
        // The Range header the source asks with names the last byte wanted, or leaves the end open.
        val getRange = TeleportDataSource::class.java.getDeclaredMethod("getRange", DataSpec::class.java).apply { isAccessible = true }
        // getRange is private, so it is reached by reflection; addRangeHeader turns the LongRange
        // it returns into a Range header.
        fun header(position: Long, length: Long) = Request.Builder().url(server.baseUrl())
            .addRangeHeader(getRange.invoke(source, DataSpec(url("hls/news/segment2.ts"), position, length)) as LongRange).build().header("Range")
        // The last byte is position plus length minus one, so 10 and 20 give 29, and 30 and 20
        // give 49. An unset length leaves the end open.
        assertEquals("bytes=10-29", header(10, 20))
        assertEquals("bytes=30-49", header(30, 20))
        assertEquals("bytes=10-", header(10, C.LENGTH_UNSET.toLong()))
    }

    @Test
    fun failedOpenEndsNoTransferAndFreesItsConnection() {
        val source = TeleportDataSourceFactory(api).createDataSource()
        val events = mutableListOf<String>()
        // Only start and end are recorded, so the list shows how many transfers began and ended.
        source.addTransferListener(object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) { events += "start" }
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {}
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) { events += "end" }
        })

        // The missing file makes open throw. The close after it must not report an end, because no
        // transfer started; the single start and end pair comes from the good read.
        assertThrows(IOException::class.java) { source.open(DataSpec(url("hls/news/missing.ts"))) }
        source.close()
        read(source, DataSpec(url("hls/news/segment0.ts")))
        source.close()

        assertEquals(listOf("start", "end"), events)
        // The 404 answer was closed, so its connection went back to the pool.
        val pool = OkHttpProvider.get().connectionPool
        // waitFor needs a non-null value, so takeIf turns the condition into one. It loops until
        // every connection in the pool is idle.
        waitFor { true.takeIf { pool.idleConnectionCount() == pool.connectionCount() } }
    }

    @Test
    fun pageDownloadsSegmentsAndServesThemFromStorage() {
        // Without ready, the page has not sent its config, and the download flow below is not
        // exercised.
        page.ready()
        val source = TeleportDataSourceFactory(api).createDataSource()
        val segmentUrl = url("hls/news/segment1.ts")
        // The read blocks until the page answers the open, so it runs on the loader thread.
        val read = loader.submit<ByteArray> { read(source, DataSpec(segmentUrl)) }

        val open = page.nextScript()
        assertTrue(open, open.startsWith("androidBridgeSend(\"segment.open\",") && open.contains("segment1.ts") && open.contains("\\\"segmentType\\\":1"))
        // Answering with segmentId s1 ties the later download and payload messages to this read.
        page.bridge.resolve(requestId(open), "{\"segmentId\":\"s1\"}")
        Thread.sleep(200)
        // The answered request is not kept any longer.
        assertTrue(api.field<Any>("webViewFacade").field<Any>("messagesDispatcher").field<Map<*, *>>("resolveMessages").isEmpty())
        val download = page.bridge.send("segment.download", "{\"type\":\"cdn\",\"segmentId\":\"s1\",\"url\":\"$segmentUrl\"}")

        // The page has the native side fetch from the CDN, and the answer reports a payload size
        // of 102.
        assertTrue(page.nextResolve(download).contains("\"status\":\"ok\",\"stat\":{\"payloadSize\":102,"))
        // The waiting read then returns exactly the downloaded bytes.
        assertArrayEquals(file("hls/news/segment1.ts"), await(read))
        // The loaded segment is kept for the peers once: a second ask fails.
        val payload = page.nextResolve(page.bridge.send("segment.payload.get", "{\"segmentId\":\"s1\"}"))
        val base64 = Base64.getEncoder().encodeToString(file("hls/news/segment1.ts"))
        assertTrue(payload, payload.contains("{\"payload\":\"$base64\",\"encoding\":\"base64\"}"))
        val again = page.nextResolve(page.bridge.send("segment.payload.get", "{\"segmentId\":\"s1\"}"))
        // Code 1001 with this reason means the segment was already taken out of storage by the
        // first get.
        assertTrue(again, again.contains("{\"status\":\"fail\",\"code\":1001,\"reason\":\"No data in storage with segmentId=s1\"}"))
    }

    @Test
    fun segmentFromPeersIsDecodedAndClosedSegmentsLeaveStorage() {
        page.ready()
        val source = TeleportDataSourceFactory(api).createDataSource()
        val read = loader.submit<ByteArray> { read(source, DataSpec(url("hls/one/segment0.ts"))) }
        page.bridge.resolve(requestId(page.nextScript()), "{\"segmentId\":\"s2\"}")
        Thread.sleep(200)

        // The unknown encoding is refused with code 1000, and the read goes on waiting.
        val bad = page.bridge.send("segment.payload", "{\"segmentId\":\"s2\",\"payload\":\"eA==\",\"encoding\":\"utf-7\"}")
        assertTrue(page.nextResolve(bad).contains("{\"status\":\"fail\",\"code\":1000,\"reason\":\"Unknown encoding type: utf-7\"}"))
        val peerBytes = "from a peer".toByteArray()
        // Upper-case BASE64 is accepted, and the decoded peer bytes complete the read.
        val payload = "{\"segmentId\":\"s2\",\"payload\":\"${Base64.getEncoder().encodeToString(peerBytes)}\",\"encoding\":\"BASE64\"}"
        assertTrue(page.nextResolve(page.bridge.send("segment.payload", payload)).contains("\"ttreceive\":"))
        assertArrayEquals(peerBytes, await(read))
        // The server never saw this segment requested, so the bytes came only from the peer.
        assertTrue(server.requests().none { it.contains("hls/one/segment0.ts") })

        // segment.close answers nothing; an unknown method neither: the next answer is the
        // buffer size's.
        page.bridge.send("segment.close", "{\"segmentId\":\"s2\"}")
        page.bridge.send("no.such.method", "{}")
        Thread.sleep(200)
        val get = page.bridge.send("segment.payload.get", "{\"segmentId\":\"s2\"}")
        // After segment.close, s2 is no longer in storage, so the get fails with 1001.
        assertTrue(page.nextResolve(get).contains("\"code\":1001"))
    }

    @Test
    fun scriptsRunOneAtATimeInTheirOrder() {
        page.ready()
        // Two gets for segments that are not in storage are sent back to back.
        val first = page.bridge.send("segment.payload.get", "{\"segmentId\":\"s4\"}")
        val second = page.bridge.send("segment.payload.get", "{\"segmentId\":\"s5\"}")
        Thread.sleep(200)

        // The second answer waits until the page has taken the first.
        page.nextResolve(first)
        page.nextResolve(second)
    }

    @Test
    fun nodrDownloadStopsAtItsTimeout() {
        page.ready()
        // A server that takes the connection and never answers.
        ServerSocket(0).use { silent ->
            val start = System.currentTimeMillis()
            // This "ndr" download targets a socket that never answers, with a timeout of 300.
            val download = page.bridge.send("segment.download", "{\"type\":\"ndr\",\"segmentId\":\"s3\",\"url\":\"http://127.0.0.1:${silent.localPort}/seg.ts\",\"timeout\":300}")

            assertTrue(page.nextResolve(download).contains("{\"status\":\"fail\",\"code\":0,\"reason\":\"timeout\"}"))
            // The five-second bound checks that the given timeout ended the download, not some
            // longer one.
            assertTrue(System.currentTimeMillis() - start < 5_000)
        }
    }

    @Test
    fun valvoroChannelWithTeleportKeyPlaysThroughTheTeleportDataSource() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The channel points at the local server for its logo and its JSON, and its last flag is
        // set. The SDK player inside the fragment builds its own TeleportApi.
        val fragment = ValvoroPlayerFragment.newInstance(ValvoroPlayerChannel(
            5, "Музыка", "${server.baseUrl()}/logos/music.png", "${server.baseUrl()}/teleport/config.json", true))
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // Each step may still be null while the SDK fragment and its player come up, so waitFor
        // retries until the teleportApi field is set.
        val teleport = waitFor {
            val sdk = fragment.childFragmentManager.findFragmentById(R.id.fl_container) as ValvoroTVPlayerFragment?
            sdk?.valvoroTVPlayer?.mVideoPlayer?.field<TeleportApi?>("teleportApi")
        }
        val playerPage = Page(teleport)

        // The remote config's teleport_config reaches the loader: its key and its script address.
        assertTrue(playerPage.shadow.lastLoadDataWithBaseURL.data.contains("src=\"${server.baseUrl()}/teleport/teleport.for.android.js\""))
        assertEquals("{\"apiKey\":\"stand-in-teleport-key\"}", playerPage.bridge.getConfig())
        // The Teleport stream's playlists go through the loader, which tells the page about them (the
        // first may have gone straight to the server if the page did not answer in time).
        val manifest = playerPage.nextScript()
        // The playlist URL goes to the page with its query, which carries wmsAuthSign.
        assertTrue(manifest, manifest.startsWith("androidBridgeSend(\"segment.open\",") && manifest.contains("/hls/one/") && manifest.contains(".m3u8?") && manifest.contains("wmsAuthSign="))
        // Playback has gone on as far as fetching segments of the stream from the server.
        waitFor { server.requests().firstOrNull { it.startsWith("GET /hls/one/seg-") } }
    }

    /** Plays the page script's part through the WebView's bridge. */
    private class Page(api: TeleportApi) {
        /**
         * The facade and its WebView are private, so both are reached by reflection.
         */
        val webView: WebView = api.field<Any>("webViewFacade").field("webView")
        val shadow = shadowOf(webView)!!
        val bridge = shadow.getJavascriptInterface("androidBridge") as JavaScriptBridge
        /**
         * This holds the last callback answered, which tells a new script apart from one already
         * handled.
         */
        private var answered: ValueCallback<String>? = null

        /** Asks for the config, then sends its own with a buffer size (key 98) and waits for it. */
        fun ready() {
            bridge.getConfig()
            bridge.send("config", "[[98,30],[7,1]]")
            assertTrue(nextResolve(bridge.send("bufferSize.get", "{}")).contains("{\"bufferSize\":12}"))
        }

        /** The next script the native side runs in the page, answered so that the next may follow. */
        fun nextScript(): String {
            // A callback that is a different object from the one last answered means a new script
            // was evaluated.
            val callback = waitFor { shadow.lastEvaluatedJavascriptCallback?.takeIf { it !== answered } }
            answered = callback
            val script = shadow.lastEvaluatedJavascript
            // Answering the callback lets the native side run its next queued script.
            callback.onReceiveValue(null)
            return script
        }

        /** The next script, checked to be the answer to requestId; JSON unescaped. */
        fun nextResolve(requestId: String): String {
            val script = nextScript()
            assertTrue(script, script.startsWith("androidBridgeResolve(\"$requestId\","))
            // Escaped quotes are turned back so that assertions can match plain JSON.
            return script.replace("\\\"", "\"")
        }
    }

    companion object {
        /**
         * The future is polled through waitFor, so the main looper keeps running while the loader
         * thread waits on it.
         */
        fun <T> await(future: Future<T>): T = waitFor { if (future.isDone) future.get() else null }

        /** Lets the main looper run until check gives a value (at most 20 s). */
        fun <T> waitFor(check: () -> T?): T {
            // The deadline is 20 seconds from now, and the looper is drained about every 10 ms.
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                check()?.let { return it }
                Thread.sleep(10)
            }
            fail("timed out")
            // fail always throws, so this throw only gives the function an end with no value.
            throw AssertionError()
        }

        fun url(path: String): Uri = Uri.parse("${server.baseUrl()}/$path")

        /**
         * Paths are relative to the working directory, under stubs/data.
         */
        fun file(path: String): ByteArray = File("stubs/data/$path").readBytes()

        /**
         * The request id is the quoted digits just before the closing parenthesis, so a script
         * ending in ,"42") gives 42.
         */
        fun requestId(script: String): String = Regex(",\"(\\d+)\"\\)$").find(script)!!.groupValues[1]

        /**
         * The source is closed in finally even if a read throws. Reading stops at
         * RESULT_END_OF_INPUT.
         */
        fun read(source: DataSource, spec: DataSpec): ByteArray {
            source.open(spec)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = source.read(buffer, 0, buffer.size)
                    if (n == C.RESULT_END_OF_INPUT) break
                    out.write(buffer, 0, n)
                }
            } finally {
                source.close()
            }
            return out.toByteArray()
        }

        /**
         * getDeclaredField looks only at the object's own class, so a field inherited from a
         * superclass is not found.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T
    }
}
