/*
 * Exercises TvisSDK and AdViewer against VAST answers served under /tvis: request, show, expand
 * and end; tracking hits; the display-gap rule; ad selection; wrapper errors; several overlays in
 * turn; and a timed-out load. Each test calls start, which reattaches the shared container, clears
 * the shared event log and builds and starts an SDK. The test then polls with runUntil and
 * releases the SDK. Events turns listener callbacks into strings so the exact sequence can be
 * compared. webView, pageHtml and bridge reach into the overlay's WebView through Robolectric
 * shadows.
 */
package ru.valvoro.tvis

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valvoro.models.ErrorTracking
import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.valvoro.tvis.network.NetworkManager
import ru.valvoro.tvis.settings.ComplexSettings
import ru.valvoro.tvis.views.TvisContainerView
import tv.federal.WithStandInServer

/**
 * The overlay SDK against the backend stand-in's TVIS answers (stubs/data/tvis). The WebView runs
 * no script here, so where the creative page would call the SDK's JavaScript bridge, the test
 * calls the same bridge objects.
 */
@RunWith(RobolectricTestRunner::class)
class TvisSDKTest : WithStandInServer() {
    companion object {
        /** nonlinear.xml's TVISDisplayAt, 2026-01-01T00:00:00Z. */
        const val DISPLAY_AT = 1767225600000L
    }

    /**
     * Records each listener callback as a word. An error is logged with its ErrorTracking code, or
     * as "error null" when the throwable is not an ErrorTracking, which is what the broken.xml
     * case expects.
     */
    class Events : TvisEventsListener {
        /**
         * The list is synchronized so callbacks can append to it while the test thread polls it.
         */
        val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun interactiveRequest() { log += "request" }
        override fun interactiveStart() { log += "start" }
        override fun interactiveExpanded() { log += "expanded" }
        override fun interactiveEnd() { log += "end" }
        override fun interactiveError(throwable: Throwable) { log += "error ${(throwable as? ErrorTracking)?.code}" }
    }

    /**
     * One activity and one container are shared by all tests of an instance. start puts the
     * container back into the activity's content before each SDK.
     */
    private val container = TvisContainerView(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
    private val events = Events()

    /**
     * streamTimestamp defaults to 1.5 s before DISPLAY_AT, which is inside the default display
     * gap. gapSec, when given, widens that gap through setDisplayAtMaxGapSec.
     */
    private fun start(file: String, streamTimestamp: Long = DISPLAY_AT - 1500, gapSec: Int? = null): TvisSDK {
        (container.parent as? ViewGroup)?.removeView(container)
        (container.context as Activity).setContentView(container)
        // Clearing here means each assertion on events.log sees only this SDK's callbacks.
        events.log.clear()
        val builder = TvisSDK.Builder()
            .setContainer(container)
            .setUrl(server.baseUrl() + "/tvis/" + file + "?v=[TVIS_SDK_VERSION]&x=[NOT_KNOWN]")
            .setEventsListener(events)
        gapSec?.let { builder.setDisplayAtMaxGapSec(it) }
        // start runs before the SDK is returned, so the request is already under way when the
        // caller begins polling.
        return builder.build().apply { start(streamTimestamp) }
    }

    /**
     * Unlike the player test's helper, this one idles the main looper once more after the loop, so
     * work posted during the last step has run before the assertions.
     */
    private fun runUntil(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search for the first WebView under view. It gives null when there is none, which
     * the several-overlays poll relies on between overlays.
     */
    private fun webView(view: View?): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The HTML the SDK last passed to loadDataWithBaseURL. The !! throws if no overlay WebView
     * exists yet.
     */
    private fun pageHtml(): String = shadowOf(webView(container)!!).lastLoadDataWithBaseURL.data

    /** Calls what the creative page calls: a method of a JavaScript interface of the overlay's WebView. */
    private fun bridge(name: String, method: String, vararg args: Any) {
        // Finds the object registered under name as a JavaScript interface and invokes, by
        // reflection, the first method with that name, so overloads are not told apart.
        val target = shadowOf(webView(container)!!).getJavascriptInterface(name)
        target.javaClass.methods.first { it.name == method }.invoke(target, *args)
    }

    /**
     * Compares whole request lines, so a query string must match in full.
     */
    private fun requested(path: String) = server.requests().contains("GET $path")

    @Test
    fun overlayIsRequestedShownExpandedAndEnded() {
        val sdk = start("nonlinear.xml")
        runUntil(15_000) { "start" in events.log }

        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(pageHtml(), pageHtml().contains("<iframe id=\"iframe-slot\" src=\"https://127.0.0.1:${server.baseUrl().substringAfterLast(':')}/tvis/creative.html\">"))
        // Does what the creative page does when it reports expansion. The expected log then gains
        // "expanded" and later "end".
        bridge("androidVpaidView", "onAdExpanded", true)
        runUntil(15_000) { "end" in events.log }

        assertEquals(listOf("request", "start", "expanded", "end"), events.log)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertTrue(requested("/tvis/nonlinear.xml?v=1.1.3&x="))
        sdk.release()
    }

    @Test
    fun creativeEventsHitTheVastTrackingUrls() {
        val sdk = start("nonlinear.xml")
        runUntil(15_000) { "start" in events.log }
        bridge("androidVpaidEvents", "onAdImpressionEvent")
        bridge("androidVpaidEvents", "onAdStartedEvent")
        bridge("androidVpaidEvents", "onAdPausedEvent")
        bridge("androidVpaidView", "onVolumeData", 0.5)
        bridge("androidVpaidView", "onVolumeData", 0.0)
        bridge("androidVpaidEvents", "onAdUserCloseEvent")
        // The seven tracking paths expected from the bridge calls above. The poll waits for all of
        // them and for the overlay's end.
        val hits = listOf("impression", "custom", "creativeView", "pause", "unmute", "mute", "close")
        runUntil(15_000) { "end" in events.log && hits.all { requested("/tvis/track/$it") } }

        hits.forEach { assertTrue(it, requested("/tvis/track/$it")) }
        assertEquals(listOf("request", "start", "end"), events.log)
        // Every tracking answer was closed: no connection is left taken.
        val pool = NetworkManager.client.connectionPool
        // Waits up to 2 s for the pool to count every connection as idle before the counts are
        // compared.
        runUntil(2_000) { pool.idleConnectionCount() == pool.connectionCount() }
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())
        sdk.release()
    }

    @Test
    fun overlayLaterThanTheDisplayGapIsDropped() {
        // The stream is 5 s past the overlay's display time: the default 2 s gap drops it.
        val late = start("nonlinear.xml", DISPLAY_AT + 5_000)
        // The condition is never true, so this waits the full 4 s, time in which the overlay would
        // have started had it been kept.
        runUntil(4_000) { false }
        assertEquals(listOf("request"), events.log)
        assertEquals(0, container.childCount)
        late.release()

        // The same 5 s lateness fits inside a 10 s gap, so this SDK does show the overlay.
        val wide = start("nonlinear.xml", DISPLAY_AT + 5_000, gapSec = 10)
        runUntil(15_000) { "start" in events.log }
        assertEquals(listOf("request", "start"), events.log)
        wide.release()
    }

    @Test
    fun onlyANonLinearAdWithAShownResourceIsPlayed() {
        // A linear ad comes first: the overlay after it is the one shown.
        val selection = start("selection.xml")
        runUntil(15_000) { "start" in events.log }
        assertTrue(pageHtml(), pageHtml().contains("/tvis/creative.html?selected=overlay"))
        assertEquals(1, (container.getChildAt(0) as ViewGroup).childCount)
        selection.release()

        // An overlay with only a picture resource is not shown, and reports 503.
        val picture = start("unsupported.xml")
        // Waits for the 503 hit, then 2 s more so that any late listener callback would show up
        // before the log is checked.
        runUntil(15_000) { requested("/tvis/track/error?case=unsupported&code=503") }
        runUntil(2_000) { false }
        assertTrue(requested("/tvis/track/error?case=unsupported&code=503"))
        assertEquals(listOf("request"), events.log)
        picture.release()
    }

    @Test
    fun emptyBrokenAndEndlessWrappedAnswersEndInTheirErrorCodes() {
        // Each case names a wrapper file, the code expected at its error URL and the expected
        // listener log. empty reports 303 only to the URL, while broken and loop also reach the
        // listener.
        for ((case, code, reported) in listOf(
            Triple("empty", 303, listOf("request")),
            Triple("broken", 100, listOf("request", "error 100")),
            Triple("loop", 302, listOf("request", "error 302")),
        )) {
            val sdk = start("wrapper_$case.xml")
            // Waits for both the error hit and the full log, since either may come first.
            runUntil(15_000) { requested("/tvis/track/error?case=$case&code=$code") && events.log.size == reported.size }
            assertTrue(case, requested("/tvis/track/error?case=$case&code=$code"))
            assertEquals(case, reported, events.log)
            sdk.release()
        }
        // The loop was followed five wrappers deep, then given up.
        assertEquals(6, server.requests().count { it.startsWith("GET /tvis/wrapper_loop.xml") })

        // A broken answer with no wrapper has no error URL to report to: the error reaches the listener.
        val broken = start("broken.xml")
        // The second entry is the error callback, so the poll ends once it arrives.
        runUntil(15_000) { events.log.size == 2 }
        assertEquals(listOf("request", "error null"), events.log)
        broken.release()
    }

    @Test
    fun answersWithACommentBeforeTheVastElementAreRead() {
        val sdk = start("commented_wrapper.xml", gapSec = 60)
        runUntil(15_000) { "start" in events.log }
        // The page must carry selected=commented, so the ad inside the answer that starts with a
        // comment is the one played.
        assertTrue(pageHtml(), pageHtml().contains("/tvis/creative.html?selected=commented"))
        sdk.release()
    }

    @Test
    fun severalOverlaysPlayInTheAnswersOrder() {
        val sdk = start("several.xml", gapSec = 60)
        val shown = mutableListOf<String>()
        // Reads the selected value from the current page on each poll. It is appended only when it
        // differs from the last one, so repeated polls of one overlay count once. Nothing is read
        // while no WebView exists.
        runUntil(20_000) {
            webView(container)?.let { Regex("selected=(\\w+)").find(pageHtml())?.groupValues?.get(1) }
                ?.let { if (shown.lastOrNull() != it) shown += it }
            shown.size == 3
        }
        assertEquals(listOf("first", "second", "third"), shown)
        sdk.release()
    }

    @Test
    fun anAdsErrorGoesToItsOwnErrorUrl() {
        // The first ad has no creative (303); the overlay after it was read before that, to choose what to show.
        val sdk = start("several.xml", gapSec = 60)
        runUntil(15_000) { "start" in events.log }
        // The 303 goes to the bare ad's own error URL (case=bare), and never to the first
        // overlay's URL.
        assertTrue(requested("/tvis/track/error?case=bare&code=303"))
        assertFalse(requested("/tvis/track/error?case=first&code=303"))
        sdk.release()
    }

    @Test
    fun childrenFillTheContainerWhereverItIsPlaced() {
        // Places the container at 50,30 with size 200x100 in a 400x300 parent. The child must
        // still lay out at 0,0 to 200,100, in the container's own coordinates.
        val parent = FrameLayout(container.context)
        parent.addView(container, FrameLayout.LayoutParams(200, 100).apply { leftMargin = 50; topMargin = 30 })
        val child = View(container.context).also { container.addView(it) }
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 400, 300)
        assertEquals(listOf(0, 0, 200, 100), listOf(child.left, child.top, child.right, child.bottom))
    }

    @Test
    fun playingAnAdWhoseAnswerTimedOutEndsQuietly() {
        // A server that takes the connection and never answers: the load gives up after 5 s.
        ServerSocket(0).use { silent ->
            val settings = ComplexSettings(inlineView = { container }, activityContext = { container.context })
            val viewer = AdViewer(settings, "http://127.0.0.1:${silent.localPort}/vast.xml", null)
            // Polls until the Deferred from playAd completes. playAd is then called again, and the
            // test passes only if awaiting that result returns without throwing.
            runUntil(15_000) { viewer.playAd().isCompleted }
            runBlocking { viewer.playAd().await() }
        }
    }
}
