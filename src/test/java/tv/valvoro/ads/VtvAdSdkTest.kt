/*
 * Runs whole ad blocks through VtvAdSdk's builder, prepareAd and playAd against the local HTTP
 * server from WithStandInServer, recording each listener callback as a string in events and
 * reading the server's request log to see which VAST documents, media and pixels were fetched.
 * Most tests build the SDK on a fresh Robolectric activity, call prepareAd, wait for a prepared
 * callback, then call playAd with a slot length in milliseconds and wait for blockCompleted.
 * waitFor drives the paused main looper by hand, so main-thread work of the SDK advances only
 * inside it. The last tests check single views: the MRAID view, the overlay and the player layer.
 */
package tv.valvoro.ads

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.yandex.mobile.ads.instream.InstreamAd
import com.yandex.mobile.ads.instream.InstreamAdLoader
import com.yandex.mobile.ads.instream.inroll.Inroll
import com.yandex.mobile.ads.video.playback.model.VideoAd
import ru.valvoro.ctc_android_adsdk.PlayerLayerView
import ru.valvoro.ctc_android_adsdk.PlayerLayerViewDelegate
import ru.valvoro.ctc_android_adsdk.PlayerState
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.MraidSettings
import ru.valvoro.ctc_android_adsdk.cache.VideoPreLoadingService
import ru.valvoro.ctc_android_adsdk.mraid.MraidData
import ru.valvoro.ctc_android_adsdk.mraid.MraidView
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.SupportedNativeFeature
import ru.valvoro.ctc_android_adsdk.view.AdSDKVastViewOverlay
import ru.valvoro.ctc_android_adsdk.view.VPaidView
import tv.federal.WithStandInServer
import tv.valvoro.ads.entries.Ad
import tv.valvoro.ads.entries.AdData
import tv.valvoro.ads.listeners.AdProcessingListener
import tv.valvoro.ads.listeners.AdsBlockListener

/**
 * An ad block through the SDK's own entry point, on VAST answers served by the backend stand-in.
 * No decoder runs here: the stand-in's media file cannot be read, so a video ad ends in a media
 * error, which is what the SDK then tracks and reports.
 */
@RunWith(RobolectricTestRunner::class)
class VtvAdSdkTest : WithStandInServer() {

    companion object {
        /** Runs the main looper, its clock kept with the real one, until the condition holds. */
        fun waitFor(millis: Long, what: String, condition: () -> Boolean) {
            // The deadline is in wall-clock time; each round advances the looper's clock by 20 ms
            // and runs what is due, checks the condition, then sleeps 20 ms so work on other
            // threads gets real time. Each round sleeps at least 20 ms, so a 30 000 ms wait makes
            // at most 1 500 rounds.
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (condition()) return
                Thread.sleep(20)
            }
            // The failure message carries the whole request log, which shows how far a chain got.
            fail("timed out waiting for $what; requests ${server.requests()}")
        }

    }

    /**
     * Synchronized, so callbacks arriving on other threads can add while waitFor conditions read
     * it.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Assigned by sdk(), which must run before container is read.
     */
    private lateinit var container: FrameLayout

    /** Requests before this test's start are not looked at. */
    private val from = server.requests().size

    /**
     * This test's event pixels for one ad id, found by the ad=<id> query part; the server's log
     * also holds earlier tests' requests, so the first from entries are skipped.
     */
    private fun pixels(ad: String) = server.requests().drop(from).filter { it.startsWith("GET /adfox/event/") && it.contains("ad=$ad") }

    /**
     * Each callback is logged as a short string holding the value the tests compare, such as
     * prepared true or requestError with the URL.
     */
    private val blockListener = object : AdsBlockListener() {
        override fun onAdRequest(result: AdData) { events += "request ${result.vastLoadUrl}" }
        override fun onAdRequestError(event: String, throwable: Throwable) { events += "requestError $event" }
        override fun onAdsBlockStarted() { events += "blockStarted" }
        override fun onAdsBlockCompleted() { events += "blockCompleted" }
        override fun onAdPrepared(state: Boolean) { events += "prepared $state" }
    }

    /**
     * onEndProcessingAd logs the ad id and the chosen creative URL, the line tests use to see
     * which media file was picked; creativeLoaded marks the end of caching.
     */
    private val processingListener = object : AdProcessingListener() {
        override fun onGotWrapperAd(result: AdData) { events += "wrapper ${result.adId}" }
        override fun onGotNoBannerWhileUnwrap(result: AdData) { events += "noBanner ${result.vastLoadUrl}" }
        override fun onGotErrorWhileUnwrap(result: AdData, error: Throwable) { events += "unwrapError ${error.javaClass.simpleName}" }
        override fun onTrackingFailed(result: AdData) { events += "trackingFailed ${result.vastTrackingCode}" }
        override fun onEndProcessingAd(result: AdData) { events += "inline ${result.adId} ${result.vastCreativeUrl}" }
        override fun onStartPlayingAd(result: AdData) { events += "startPlaying ${result.adId}" }
        override fun onEndPlayingAd(result: AdData) { events += "endPlaying ${result.adId}" }
        override fun onCreativeLoaded(ad: AdData) { events += "creativeLoaded ${ad.vastCreativeId}" }
    }

    private fun sdk(vararg urls: String, ads: List<Ad> = urls.map { Ad.Vast(server.baseUrl() + it) }, configure: VtvAdSdk.Builder.() -> Unit = {}): VtvAdSdk {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
        return VtvAdSdk.Builder(Ad.Position.PREROLL, ads, container)
            .setAdsBlockListener(blockListener)
            .setAdProcessingListener(processingListener)
            .setAllowedAdvertDomains(listOf("127.0.0.1"))
            .apply(configure)
            .build()
    }

    @Test
    fun prerollUnwrapsTheChainCachesTheMediaFileAndTracksTheMediaError() {
        // Three kinds of placeholder in one tag URL; the slot is 30 s, and nothing has played yet,
        // so remain is 30.
        val sdk = sdk("/vast/wrapper1.xml?remain={{AD_SLOT_REMAIN_SEC}}&puid=[PUID]&unknown=[UNKNOWN]") {
            setBrackets(mapOf("[PUID]" to "7 8"))
            setSlotLength(30)
        }
        sdk.prepareAd()
        waitFor(30_000, "prepared") { "prepared true" in events }
        // The brackets and the slot's remaining seconds are filled in, unknown placeholders dropped.
        assertTrue(server.requests().contains("GET /vast/wrapper1.xml?remain=30&puid=7%208&unknown="))
        // The next wrapper's request carries the same puid, encoded as 7%208.
        assertTrue(server.requests().contains("GET /vast/wrapper2.xml?puid=7%208"))
        // One wrapper callback for each of the two wrapper levels before the InLine.
        assertEquals(2, events.count { it.startsWith("wrapper") })
        // With no quality limits the first video file is the one prepared and cached; the one on a
        // host that is not allowed is dropped.
        assertTrue(events.contains("inline linear-1 ${server.baseUrl()}/vast/media/ad-720.mp4"))
        // Caching is reported apart from preparing, with the creative id banner-42, so the test
        // waits again before playing.
        waitFor(30_000, "caching") { "creativeLoaded banner-42" in events }

        sdk.playAd(20_000)
        waitFor(30_000, "block end") { "blockCompleted" in events }

        assertTrue(events.containsAll(listOf("blockStarted", "startPlaying linear-1", "endPlaying linear-1")))
        assertTrue(server.requests().count { it == "GET /vast/media/ad-720.mp4" } >= 1)
        // Neither the second file, ad-360, nor the one on a host outside the allow-list was ever
        // requested.
        assertFalse(server.requests().any { it.contains("ad-360.mp4") || it.contains("example.invalid") })
        // The unreadable file is a media display error (405), reported to every Error URL of the
        // chain; nothing was shown, so no impression or start pixel went out.
        waitFor(5_000, "error pixels") { pixels("wrapper-1").isNotEmpty() }
        // The wait was on wrapper-1, the outermost level; the InLine and both wrappers must each
        // have exactly one error pixel with code 405.
        for (ad in listOf("linear-1", "wrapper-2", "wrapper-1")) {
            assertEquals(listOf("GET /adfox/event/error?ad=$ad&code=405"), pixels(ad))
        }
        // The block's views are gone from the container once it ends.
        assertEquals(0, container.childCount)
    }

    @Test
    fun aPodThatCannotBeUnwrappedLeavesThePodsAfterItToPlay() {
        // The first pod cannot be unwrapped; the block still prepares, and linear-1 from a later
        // pod plays.
        val sdk = sdk("/vast/pods.xml")
        sdk.prepareAd()
        waitFor(30_000, "prepared") { "prepared true" in events }
        sdk.playAd(20_000)
        waitFor(30_000, "block end") { "blockCompleted" in events }
        // events.toString() as the message shows the whole callback log on failure.
        assertTrue(events.toString(), "startPlaying linear-1" in events)
    }

    @Test
    fun emptyAndBrokenAnswersLeaveTheBlockWithoutAds() {
        // Two ads in one block, an empty VAST and one that does not parse; neither gives an ad, so
        // prepared is false.
        val sdk = sdk("/vast/empty.xml", "/vast/broken.xml")
        sdk.prepareAd()
        waitFor(30_000, "prepared") { events.any { it.startsWith("prepared") } }

        assertTrue(events.contains("prepared false"))
        // Only the unparseable answer raises requestError; the empty one is a valid VAST whose
        // Error URL gets code 303.
        assertTrue(events.contains("requestError ${server.baseUrl()}/vast/broken.xml"))
        assertEquals(listOf("GET /adfox/event/error?ad=empty&code=303"), pixels("empty"))
    }

    @Test
    fun wrapperErrorsAreTrackedWithTheirVastCodes() {
        // Three wrappers failing in different ways: the next document does not parse (100), it is
        // an empty VAST (303), or it points back at the same URL (302).
        val sdk = sdk("/vast/wrapper-broken.xml", "/vast/wrapper-empty.xml", "/vast/wrapper-loop.xml")
        sdk.prepareAd()
        waitFor(30_000, "prepared") { events.any { it.startsWith("prepared") } }

        assertTrue(events.contains("prepared false"))
        assertEquals(listOf("GET /adfox/event/error?ad=wrapper-broken&code=100"), pixels("wrapper-broken"))
        // noBanner names the inner document's URL, not the wrapper's.
        assertTrue(events.contains("noBanner ${server.baseUrl()}/vast/empty.xml"))
        assertEquals(listOf("GET /adfox/event/error?ad=wrapper-empty&code=303"), pixels("wrapper-empty"))
        // The loop is followed five levels deep, then given up as too deep (302); every level
        // carries the Error URLs of the ones above it.
        assertEquals(6, server.requests().count { it == "GET /vast/wrapper-loop.xml" })
        assertTrue(events.contains("unwrapError WrapperNestingLimitError"))
        // Checked non-empty first, because all() alone would pass on an empty list.
        assertTrue(pixels("wrapper-loop").isNotEmpty())
        assertTrue(pixels("wrapper-loop").all { it.endsWith("code=302") })
    }

    @Test
    fun vpaidAdLoadsItsScriptPageAndIsStoppedWhenItsTimeIsUp() {
        // Each creative is capped at 1 s, far below the 60 s slot given to playAd.
        val sdk = sdk("/vast/vpaid.xml") { setTimeoutPerCreative(1_000) }
        sdk.prepareAd()
        waitFor(30_000, "prepared") { "prepared true" in events }
        sdk.playAd(60_000)
        waitFor(5_000, "VPAID view") { container.childCount > 0 }

        // Container, then one ViewGroup, then the VPaidView, then its WebView; the casts fail the
        // test if the layout differs.
        val view = container.getChildAt(0) as android.view.ViewGroup
        val vpaid = view.getChildAt(0) as VPaidView
        // What Robolectric recorded from loadDataWithBaseURL: the built page must reference the
        // vpaid.js media URL.
        val page = shadowOf(vpaid.getChildAt(0) as WebView).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("${server.baseUrl()}/vast/media/vpaid.js"))
        // In Robolectric's paused looper, uptimeMillis moves only by waitFor's 20 ms steps, so a
        // bound of 2 000 means fewer than 100 rounds: the 1 s cap, not the 15 s ad, ended the
        // block.
        val started = SystemClock.uptimeMillis()
        waitFor(10_000, "block end") { "blockCompleted" in events }

        // Nothing in the page ends the 15 s ad here, so the creative's 1 s runs out and it is stopped.
        assertTrue(SystemClock.uptimeMillis() - started < 2_000)
        assertTrue(events.contains("startPlaying vpaid-1"))
        assertEquals(0, container.childCount)
    }

    @Test
    fun aCreativeLongerThanTheTimeLeftEndsTheSlotUnlessTheSlotIsFilled() {
        // linear.xml's creative lasts 10 s; the slot has 5 s left.
        for (behaviour in listOf(VtvAdSdk.TimeoutSlotBehaviour.EndSlot, VtvAdSdk.TimeoutSlotBehaviour.NextLoad)) {
            // One test runs both behaviours, and the listeners are shared by both SDKs, so the log
            // is cleared each round.
            events.clear()
            val sdk = sdk("/vast/linear.xml") { setAdTimeoutSlotBehaviour(behaviour) }
            sdk.prepareAd()
            waitFor(30_000, "prepared") { "prepared true" in events }
            // Set after preparing, so only views added during playback count as shown.
            container.setOnHierarchyChangeListener(object : android.view.ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: android.view.View?, child: android.view.View?) { events += "shown" }
                override fun onChildViewRemoved(parent: android.view.View?, child: android.view.View?) {}
            })
            // A 5 000 ms slot against the 10 s creative.
            sdk.playAd(5_000)
            waitFor(30_000, "block end") { "blockCompleted" in events }
            // Filling, the creative is shown in the time left; cutting, it is never shown.
            assertEquals(behaviour.toString(), behaviour == VtvAdSdk.TimeoutSlotBehaviour.NextLoad, "shown" in events)
        }
    }

    @Test
    fun yandexPlacementPlaysItsLoadedBreakAndAnEmptyAnswerLeavesTheBlockWithoutAds() {
        // A loaded break with one video ad at the server's mp4 is handed to the loader before the
        // SDK asks for it.
        val inroll = Inroll(VideoAd("${server.baseUrl()}/vast/media/ad-720.mp4", "yandex-7"))
        InstreamAdLoader.setTestAd(InstreamAd(inroll))
        try {
            // Ad.Yandex takes a page id and a category; the mustaches reach the loader as its
            // parameters map, as checked below.
            val sdk = sdk(ads = listOf(Ad.Yandex("R-V-1", "3"))) { setMustaches(mapOf("puid1" to "7")) }
            sdk.prepareAd()
            waitFor(30_000, "prepared") { events.any { it.startsWith("prepared") } }
            val request = InstreamAdLoader.requests().last()
            assertEquals(listOf("R-V-1", "3", mapOf("puid1" to "7")), listOf(request.pageId, request.categoryId, request.parameters))
            assertTrue(events.toString(), events.contains("prepared true"))
            // This path reports no ad id, so null is logged, while the video URL is the creative.
            assertTrue(events.contains("inline null ${server.baseUrl()}/vast/media/ad-720.mp4"))

            sdk.playAd(20_000)
            waitFor(10_000, "start") { events.any { it.startsWith("startPlaying") } }
            // The ad's completion is driven by hand: nothing plays the video here.
            inroll.complete()
            waitFor(10_000, "block end") { "blockCompleted" in events }
            assertTrue(events.any { it.startsWith("endPlaying") })

            // Clears the queued ad so the next load answers empty; the finally block resets again
            // so other tests start clean.
            InstreamAdLoader.reset()
            events.clear()
            // With no fill the view stops at once: the block ends without an ad started.
            sdk(ads = listOf(Ad.Yandex("R-V-1", null))).playAd(20_000)
            waitFor(30_000, "block end") { "blockCompleted" in events }
            assertFalse(events.toString(), events.any { it.startsWith("startPlaying") })
        } finally {
            InstreamAdLoader.reset()
        }
    }

    @Test
    fun anMraidAnswerIsShownInItsWebViewUntilTheAdClosesIt() {
        // A plain HTML answer, not a VAST document, is shown as an MRAID creative.
        val sdk = sdk("/vast/mraid.html")
        sdk.prepareAd()
        waitFor(30_000, "prepared") { events.any { it.startsWith("prepared") } }
        assertTrue(events.toString(), "prepared true" in events)
        sdk.playAd(60_000)
        waitFor(5_000, "MRAID view") { container.childCount > 0 }

        // Flattens the view tree depth-first, each view before its children.
        fun views(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // Exactly one MraidView in the container and one WebView inside it; single() fails
        // otherwise.
        val web = views(views(container).filterIsInstance<MraidView>().single()).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("mraid.close()"))
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mraid://close")
        waitFor(5_000, "block end") { "blockCompleted" in events }
        assertEquals(0, container.childCount)
    }

    @Test
    fun anMraidPageIsToldItsSupportedFeaturesAndMadeReady() {
        // Every MraidSettings member is delegated to a new SDK's adSettings, except that only
        // inlineVideo is reported supported.
        val settings = object : MraidSettings by sdk().adSettings {
            override fun getSupportedFeature() = arrayOf(SupportedNativeFeature.inlineVideo)
        }
        val view = MraidView(container.context)
        // prepare and play run in a coroutine on Dispatchers.Main, which the idle() call below
        // runs, since the main looper is paused.
        CoroutineScope(Dispatchers.Main).launch {
            view.prepare(MraidData("<script src=\"mraid.js\"></script>", "", null), settings)
            view.play(0)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The WebView is the MraidView's last child.
        val web = view.getChildAt(view.childCount - 1) as WebView
        // Robolectric loads nothing, so the page's finish is signalled by hand; the last script
        // run on it must be the viewable change.
        shadowOf(web).webViewClient.onPageFinished(web, null)
        assertEquals("mraid.fireViewableChangeEvent(true);", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun theAdTuneLabelsShowAgainWhenTheMenuIsMadeVisible() {
        val overlay = AdSDKVastViewOverlay(Robolectric.buildActivity(Activity::class.java).setup().get())
        overlay.setTuneMenu(false, "erid-1", "advertiser")
        // The first call hides the labels; the check is that showing the menu again restores both
        // of them.
        overlay.setTuneMenu(true, "erid-1", "advertiser")
        for (id in listOf(R.id.txt_erid, R.id.txt_ad_info)) assertEquals(View.VISIBLE, overlay.findViewById<View>(id).visibility)
    }

    @Test
    fun anAdPlayerNotYetReadyTakesTheSeekAndIsNotReportedPlaying() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layer = PlayerLayerView(activity)
        val seen = Collections.synchronizedList(mutableListOf<String>())
        layer.listener = object : PlayerLayerViewDelegate {
            override fun playerStateDidChanged(player: PlayerLayerView, state: PlayerState) { seen += "$state" }
            override fun playerIsPlaying(player: PlayerLayerView, isPlaying: Boolean) { seen += "playing $isPlaying" }
            override fun playerPlayTimeDidChange(player: PlayerLayerView, time: Double, duration: Double) {}
        }
        // The player is given the mp4 through a new preloading service and is never started.
        layer.prepareCacheUrl("${server.baseUrl()}/vast/media/ad-720.mp4", false, VideoPreLoadingService(activity))
        var seeked = false
        // The seek comes before the player is ready; its callback must still run.
        layer.seek(0.0) { seeked = true }
        // Not started, the player loads the file until the media error ends loading.
        waitFor(10_000, "media error") { "Error" in seen }
        layer.releasePlayer()
        assertTrue(seeked)
        // The log is the failure message; the player must never have reported playing true.
        assertFalse(seen.toString(), "playing true" in seen)
    }
}
