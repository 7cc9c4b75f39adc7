/*
 * Checks the player's rules: stream source order and retries, orbit choice, restriction windows,
 * ad slot timing and upid filtering, quality capping, mustache URLs, EPG lookup and refetching,
 * error dialog texts, heartbeats, ad sync, restriction mirrors, buffer settings and cancelling a
 * request. The orbit, EPG, heartbeat and mirror tests go to the test server's /player paths.
 * kinoConfiguration builds a PlayerConfiguration from kino.json, and chooseOrbit runs
 * OrbitInfoProvider on it, pumping the main looper until a streams URL is reported. The EPG and
 * heartbeat tests depend on wall-clock time, so they sleep and wait on the clock.
 */
package ru.welsavia.channelone.tv1player.player

import android.app.AlertDialog
import android.os.Looper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.net.ServerSocket
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync
import ru.welsavia.channelone.tv1player.api.LiveStreamInfoProvider
import ru.welsavia.channelone.tv1player.api.OrbitInfoProvider
import ru.welsavia.channelone.tv1player.api.RetrofitOkHttpClient
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.StreamDataCallback
import ru.welsavia.channelone.tv1player.api.entries.AdInjection
import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject.Companion.filterByUpid
import ru.welsavia.channelone.tv1player.api.entries.RestrictionApiModel
import ru.welsavia.channelone.tv1player.api.entries.RestrictionsResult
import ru.welsavia.channelone.tv1player.api.model.GeoSrcOrder
import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource
import ru.welsavia.channelone.tv1player.api.model.OrbitTrackingData
import ru.welsavia.channelone.tv1player.api.model.SrcOrder
import ru.welsavia.channelone.tv1player.dialog.ErrorDialogBuilder
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.VideoProperties
import ru.welsavia.channelone.tv1player.epg.EpgApiListener
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.epg.InternalEpgListener
import ru.welsavia.channelone.tv1player.epg.model.EpgInitialData
import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.exceptions.EmptyUrlsQueueException
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.MainStream
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.player.model.mapper.RestrictionDataMapper
import ru.welsavia.channelone.tv1player.api.entries.Tracking
import ru.welsavia.channelone.tv1player.p2p.model.TeleportConfig
import ru.welsavia.channelone.tv1player.tracker.internal.AdCounter
import ru.welsavia.channelone.tv1player.tracker.internal.HeartbeatTracker
import ru.welsavia.channelone.tv1player.tracker.internal.TimeCountsResolver
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingConfigMapper
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheContainer
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingMustacheResolver
import ru.welsavia.channelone.tv1player.url.Mustache
import ru.welsavia.channelone.tv1player.util.ConfigParser
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository
import tv.federal.WithStandInServer

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest : WithStandInServer() {

    /**
     * Wraps a URL as a MainStream so the stream lists stay short.
     */
    private fun stream(url: String) = MainStream(url)

    @Test
    fun sourceOrderFollowsTheCountryAndTriesEachUrlTheConfiguredTimes() {
        // Country RU matches no entry in the by-geo order, so the main order, MPD then HLS,
        // applies: d1 comes first, then h1 and h2.
        val info = LiveStreamInfo("RU", "MOW", listOf(stream("h1"), stream("h2")), listOf(stream("d1")), emptyList(), 0, 0, 0)
        val order = SrcOrder(listOf(GeoSrcOrder(listOf("BY"), listOf(VideoType.HLS))), listOf(VideoType.MPD, VideoType.HLS))

        // The 2 is the number of tries per URL, which is why each URL appears twice in played.
        val resolver = LiveStreamInfoResolver(info, order, 2, 0)
        val played = mutableListOf<String>()
        // Each onStreamError spends one try. After two tries the resolver moves to the next URL,
        // giving d1, d1, h1, h1, h2, h2.
        while (resolver.hasStreams()) {
            played.add(resolver.actualStreamData.stream.url)
            resolver.onStreamError()
        }
        assertEquals(listOf("d1", "d1", "h1", "h1", "h2", "h2"), played)
        // Once all six tries are spent, reading actualStreamData throws EmptyUrlsQueueException.
        try {
            resolver.actualStreamData
            fail("all tries are used up")
        } catch (expected: EmptyUrlsQueueException) {
        }
        // BY matches the by-geo entry, whose order lists only HLS, so h1 comes first even with one
        // try per URL.
        assertEquals("h1", LiveStreamInfoResolver(info.copy(country = "BY"), order, 1, 0).actualStreamData.stream.url)

        // An unknown source name ("rtmp") maps to VideoType.UNKNOWN. A geo entry with no order of
        // its own falls back to SrcOrder.defaultSourceOrder for KZ.
        val config = Gson().fromJson("""{"src_order": ["mpdp", "rtmp"], "src_orders_by_geo": [{"geo": ["KZ"]}]}""", RemoteConfig::class.java)
        assertEquals(listOf(VideoType.MPDP, VideoType.UNKNOWN), config.srcOrder.mainOrder)
        assertEquals(SrcOrder.defaultSourceOrder(), config.srcOrder.orderFor("KZ"))
    }

    /**
     * Parses kino.json with ConfigParser and fills a fresh PlayerConfiguration from it, passing
     * the same ApiMustacheResolver instance to both steps. The cast fails, and so does the !!, if
     * parsing did not finish with a config.
     */
    private fun kinoConfiguration(): PlayerConfiguration {
        val resolver = ApiMustacheResolver()
        val parsed = runBlocking { ConfigParser(OkHttpClient()).parse("${server.baseUrl()}/player/config/kino.json", resolver) }
        val remoteConfig = (parsed as ConfigParser.ParserResult.Finish).config.result!!.config!!
        return PlayerConfiguration.createConfiguration().apply { populateWithRemoteConfig(remoteConfig, resolver) }
    }

    /** Runs the orbit step and gives the streams URL it chose with the orbit's EPG id. */
    private fun chooseOrbit(configuration: PlayerConfiguration, errors: MutableList<Int> = mutableListOf()): Pair<String, Int>? {
        // epgId stays 0 until sendSelectedOrbit runs. collectStreamData pairs the URL with
        // whatever epgId holds at that moment, so the -1 results below come from an orbit reported
        // with epgId -1.
        var result: Pair<String, Int>? = null
        var epgId = 0
        val callback = object : StreamDataCallback {
            override fun collectStreamData(liveStreamApiDataSource: LiveStreamApiDataSource, orbitTrackingData: OrbitTrackingData) {
                result = liveStreamApiDataSource.apiUrl to epgId
            }

            override fun sendSelectedOrbit(selectedOrbit: OrbitInfo) {
                epgId = selectedOrbit.epgId
            }
        }
        // Only HTTP error codes are collected. Parse errors are ignored.
        val listener = object : SecondaryApiErrorListener {
            override fun onParseResponseError(apiUrl: String?, e: Throwable?) {}
            override fun onRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?) {
                errors.add(httpErrorCode)
            }
        }
        // setUpCurrentOrbit starts the lookup, and the result arrives through the callback. The
        // loop below idles the main looper every 20 ms for up to 10 s.
        OrbitInfoProvider(RetrofitOkHttpClient.getClient(null, 5000, 5000), configuration, callback, listener).setUpCurrentOrbit()
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // null if no streams URL was reported within 10 s.
        return result
    }

    @Test
    fun orbitComesFromTheTimezoneApiOrTheClientTimezoneOrTheDefault() {
        // With no client choice, the timezone API's answer picks the msk orbit with EPG id 301.
        assertEquals("${server.baseUrl()}/player/streams/kino.json?orbit=msk" to 301, chooseOrbit(kinoConfiguration()))

        val clientChoice = kinoConfiguration().apply {
            clientSelectedTimezone = "Asia/Novosibirsk"
            abilityToChangeTargetRegionInPartnerApp = true
        }
        // The client's timezone is used only when abilityToChangeTargetRegionInPartnerApp is true.
        // Asia/Novosibirsk then gives the nsk orbit, 302.
        assertEquals("${server.baseUrl()}/player/streams/kino.json?orbit=nsk" to 302, chooseOrbit(clientChoice))

        val notAllowedToChoose = kinoConfiguration().apply { clientSelectedTimezone = "Asia/Novosibirsk" }
        // Without that permission the set timezone leads to the plain streams URL and -1, not to
        // the API's msk orbit.
        assertEquals("${server.baseUrl()}/player/streams/kino.json" to -1, chooseOrbit(notAllowedToChoose))

        // Makes the timezone API answer 500. The finally block clears this so later requests get
        // normal answers.
        server.failPath("/player/api/timezone.json", 500)
        val errors = mutableListOf<Int>()
        try {
            assertEquals("${server.baseUrl()}/player/streams/kino.json" to -1, chooseOrbit(kinoConfiguration(), errors))
        } finally {
            server.clearFailures()
        }
        // The failure is reported exactly once, as 500, and the default URL with -1 is still
        // chosen.
        assertEquals(listOf(500), errors)
    }

    @Test
    fun restrictionWindowsAreHalfOpenAndTargetTheirCountries() {
        // Server time 1000 and the window 1000..2000 are mapped to 1_000_000 and
        // 1_000_000..2_000_000, each multiplied by 1000.
        val data = RestrictionDataMapper.mapApiResultToRestriction(
            RestrictionsResult(1000, listOf(RestrictionApiModel(1000, 2000, listOf("BY"), null, listOf("RU", "BY"), null, false), null))
        )
        assertEquals(1_000_000L, data.currentServerTimestamp)
        assertEquals(1_000_000L to 2_000_000L, data.restrictions[0].beginTs to data.restrictions[0].endTs)
        // take(1) keeps only the first mapped window for the checks below.
        val restrictions = data.restrictions.take(1)

        // The window is half-open: 1_000_000 and 1_999_999 are blocked, while 999_999 and
        // 2_000_000 are not. Lower-case "ru" matches RU.
        assertFalse(ModernValvoroTVPlayer.isBroadcastingAllowed(restrictions, 1_000_000, "RU", "MOW"))
        assertFalse(ModernValvoroTVPlayer.isBroadcastingAllowed(restrictions, 1_999_999, "ru", "MOW"))
        assertTrue(ModernValvoroTVPlayer.isBroadcastingAllowed(restrictions, 999_999, "RU", "MOW"))
        assertTrue(ModernValvoroTVPlayer.isBroadcastingAllowed(restrictions, 2_000_000, "RU", "MOW"))
        assertTrue("allowed country is exempt", ModernValvoroTVPlayer.isBroadcastingAllowed(restrictions, 1_500_000, "BY", ""))
        assertTrue("other countries are not targeted", ModernValvoroTVPlayer.isBroadcastingAllowed(restrictions, 1_500_000, "KZ", ""))
        // With both lists empty the window applies to every country. broadcastingAllowed = true on
        // the window lets playback go on inside it.
        val everyone = listOf(restrictions[0].copy(allowedCountries = mutableListOf(), forbiddenCountries = mutableListOf()))
        assertFalse(ModernValvoroTVPlayer.isBroadcastingAllowed(everyone, 1_500_000, "KZ", ""))
        assertTrue(ModernValvoroTVPlayer.isBroadcastingAllowed(listOf(everyone[0].copy(broadcastingAllowed = true)), 1_500_000, "KZ", ""))

        // A country outside a non-empty allowed list is blocked, a listed one is not (case is
        // ignored), and a country on the forbidden list is blocked.
        assertTrue(ModernValvoroTVPlayer.isCountryBlocked("KZ", listOf("RU", "BY"), emptyList()))
        assertFalse(ModernValvoroTVPlayer.isCountryBlocked("ru", listOf("RU"), emptyList()))
        assertTrue(ModernValvoroTVPlayer.isCountryBlocked("RU", emptyList(), listOf("RU")))
    }

    @Test
    fun adSlotsArePreloadedAheadAndPlayedInTheirHalfOpenWindowWithTheAdsOfTheirUpid() {
        // begin and end are in seconds, while hasTime and itsTimeToPreload take milliseconds: the
        // slot plays in [60_000, 72_500).
        val slot = Gson().fromJson("""{"begin": 60.0, "end": 72.5, "duration": 12.5, "scte35_upid": 7}""", AdInjection::class.java)
        // Preloading opens 5_000 ms before begin. 54_999 is too early, and 55_000 is on time while
        // hasTime is still false.
        assertFalse(slot.itsTimeToPreload(54_999, 5_000))
        assertTrue(slot.itsTimeToPreload(55_000, 5_000) && !slot.hasTime(59_999))
        assertTrue(slot.hasTime(60_000) && slot.hasTime(72_499))
        // At end, neither playing nor preloading is allowed.
        assertFalse(slot.hasTime(72_500) || slot.itsTimeToPreload(72_500, 5_000))

        // filterByUpid(7) keeps ads with upid 7 or none and drops c, whose upid is 8. The
        // non-Modern ad must be dropped too, or the cast in map would throw. With a null upid
        // every ad is kept.
        val ads = listOf(AdObject.Modern("a", 7), AdObject.Modern("b", null), AdObject.Modern("c", 8), AdObject.YandexInstream("p", null, hashMapOf()))
        assertEquals(listOf("a", "b"), ads.filterByUpid(slot.upid).map { (it as AdObject.Modern).adServerUrl })
        assertEquals(ads, ads.filterByUpid(null))
    }

    @Test
    fun cappingRulesLimitTheQualities() {
        val props = listOf(VideoProperties(1920, 1080, 5000), VideoProperties(1280, 720, 2500), VideoProperties(640, 360, 800))
        val rules = QualityRules()
        // With no rules set, 1080p selects the 1920x1080 entry and the bitrate cap is
        // Int.MAX_VALUE.
        assertEquals(props[0], rules.select(Quality.q1080p, props))
        assertEquals(Int.MAX_VALUE, rules.getMaxBitrate())
        // The auto-quality limit becomes the max bitrate while no capping overrides it.
        rules.setMaxBitrateForAutoQuality(4000)
        assertEquals(4000, rules.getMaxBitrate())

        // 720p must still pass, so the second argument acts as the width limit of 1280. 1920-wide
        // 1080p gives null.
        rules.setMaxResolution(720, 1280)
        assertNull("wider than the view", rules.select(Quality.q1080p, props))
        assertEquals(props[1], rules.select(Quality.q720p, props))

        // The forced cap of 1000 wins over the aesthete cap of 3000 and over 4000, and 720p at
        // 2500 is above it. Clearing the forced cap leaves 3000.
        rules.setForceCappingBitrate(1000)
        rules.setAestheteCappingBitrate(3000)
        assertNull("above the forced cap", rules.select(Quality.q720p, props))
        assertEquals(1000, rules.getMaxBitrate())
        rules.setForceCappingBitrate(null)
        assertEquals(3000, rules.getMaxBitrate())

        // With auto capping off, the resolution limit is lifted (width Int.MAX_VALUE) and 1080p is
        // selectable again.
        rules.setAutoCappingIsEnabled(false)
        assertEquals(props[0], rules.select(Quality.q1080p, props))
        assertEquals(Int.MAX_VALUE, rules.getMaxResolution().width)
    }

    @Test
    fun mustachesAreFilledEncodedAndUnknownOnesRemoved() {
        val times = TimeCountsResolver()
        val resolver = TrackingMustacheResolver(times)
        resolver.setEpgId("301")
        resolver.setStreamFormat("HLS live")
        val program = Program.emptyProgram().copy(projectId = "1001", programmeId = "11", seasonId = "2001")
        // ERROR_ID comes from the first map and PAUSE_SEC from the second. EPG_ID and
        // stream_format come from the resolver's setters, and the project and programme ids come
        // from program.
        val url = resolver.createValidUrl(
            MustacheContainer(mapOf(Mustache.ERROR_ID to "LS"), mapOf(Mustache.PAUSE_SEC to "4"), null),
            program,
            "http://t/e?epg={{EPG_ID}}&f={{stream_format}}&p={{PROJECT_ID}}&pr={{PROGRAMME_ID}}&e={{ERROR_ID}}&pause={{PAUSE_SEC}}&x={{NOT_KNOWN}}&r={{INSTANT_RAND_U32INT_UNI}}"
        )
        // The space in "HLS live" is encoded as %20, the unknown NOT_KNOWN becomes empty, and
        // INSTANT_RAND_U32INT_UNI becomes digits.
        assertTrue(url, url.matches(Regex("http://t/e\\?epg=301&f=HLS%20live&p=1001&pr=11&e=LS&pause=4&x=&r=\\d+")))

        val api = ApiMustacheResolver()
        api.setCustomCdnDomain("cdn.example")
        // CDN_DOMAIN takes the custom domain, USER_OS_NAME becomes android, and the unset macro
        // becomes empty.
        assertEquals("http://cdn.example/s.json?os=android&q=", api.createValidUrl("http://{{CDN_DOMAIN}}/s.json?os={{USER_OS_NAME}}&q={{UNSET}}"))
    }

    @Test
    fun epgGivesTheProgrammeOnTheClockAndKeepsRefetching() {
        val started = mutableListOf<Program>()
        val epgUrl = "${server.baseUrl()}/player/epg/kino.json"
        val provider = EpgProvider(
            EpgInitialData(epgUrl, 1000, 500),
            object : InternalEpgListener {
                override fun newProgramStarted(currentProgram: Program) {
                    started.add(currentProgram)
                }

                override fun onTvisUrlChanged() {}
            },
            object : EpgApiListener {
                override fun onEpgApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String, e: Throwable?) {}
                override fun onEpgApiParseResponseError(apiUrl: String, e: Throwable?) {}
            },
            RetrofitOkHttpClient.getClient(null, 5000, 5000)
        )
        val titles = listOf("Утренний фильм", "Дневной сеанс", "Вечерняя премьера")
        // On a programme's first second no programme matches (both bounds are exclusive): start clear of it.
        while ((System.currentTimeMillis() / 1000) % 6 !in 1L..4L) Thread.sleep(50)
        val before = System.currentTimeMillis() / 1000
        runBlocking { provider.firstOnceRequest() }
        // Any programme on air while the request ran (a slow machine may span more than one).
        val onAir = (before..System.currentTimeMillis() / 1000).map { titles[(it % 18 / 6).toInt()] }.toSet()
        assertTrue(provider.getCurrentProgram().title in onAir)
        // firstOnceRequest reports the programme through newProgramStarted exactly once.
        assertEquals(provider.getCurrentProgram(), started.single())

        val requestsBefore = server.requests().count { it.startsWith("GET /player/epg/kino.json") }
        // The refetch loop runs on IO. After 4.5 s the scope is cancelled and the provider
        // released, and by then at least three more requests for kino.json must have been made.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { provider.startEpgApiRequestLoop() }
        Thread.sleep(4500)
        scope.cancel()
        provider.releaseEpgProvider()
        assertTrue(server.requests().count { it.startsWith("GET /player/epg/kino.json") } - requestsBefore >= 3)
    }

    @Test
    fun epgTellsTheProgrammeByTheServersClock() {
        // The server's clock is one programme (6 s) behind the device's.
        val client = OkHttpClient.Builder().addNetworkInterceptor { chain ->
            chain.proceed(chain.request()).newBuilder()
                .header("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusSeconds(6))).build()
        }.build()
        val provider = EpgProvider(
            EpgInitialData("${server.baseUrl()}/player/epg/kino.json", 1000, 500),
            object : InternalEpgListener {
                override fun newProgramStarted(currentProgram: Program) {}
                override fun onTvisUrlChanged() {}
            },
            object : EpgApiListener {
                override fun onEpgApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String, e: Throwable?) {}
                override fun onEpgApiParseResponseError(apiUrl: String, e: Throwable?) {}
            },
            RetrofitOkHttpClient.getClient(null, 5000, 5000).newBuilder().client(client).build()
        )
        val titles = listOf("Утренний фильм", "Дневной сеанс", "Вечерняя премьера")
        while ((System.currentTimeMillis() / 1000) % 6 !in 1L..4L) Thread.sleep(50)
        val before = System.currentTimeMillis() / 1000
        runBlocking { provider.firstOnceRequest() }
        // Same lookup as the previous test, shifted 6 s back: device second 6 maps to (0 % 18) / 6
        // = 0, the first title.
        val onAir = (before..System.currentTimeMillis() / 1000).map { titles[((it - 6) % 18 / 6).toInt()] }.toSet()
        assertTrue(provider.getCurrentProgram().title + onAir, provider.getCurrentProgram().title in onAir)
    }

    @Test
    fun errorIdsGiveTheirDialogTexts() {
        val context = RuntimeEnvironment.getApplication()
        // LS with an id appends " (LS #123456)" to its text. API1NW with no id ends in "
        // (API1NW)". PTB uses its own title and message with no code suffix.
        val ls = ErrorDialogBuilder(context, ErrorId.LS, "123456").build() as AlertDialog
        ls.show()
        assertEquals(context.getString(R.string.video_live_stream_error_text) + " (LS #123456)", shadowOf(ls).message.toString())
        val network = ErrorDialogBuilder(context, ErrorId.API1NW, null).build() as AlertDialog
        network.show()
        assertTrue(shadowOf(network).message.toString().endsWith(" (API1NW)"))
        val proxy = ErrorDialogBuilder(context, ErrorId.PTB, "1").build() as AlertDialog
        proxy.show()
        assertEquals(context.getString(R.string.proxy_type_block_message), shadowOf(proxy).message.toString())
        assertEquals(context.getString(R.string.proxy_type_dialog_title), shadowOf(proxy).title.toString())
    }

    @Test
    fun heartbeatsFollowTheFirstPlayAtTheConfiguredPeriodUntilReleased() {
        // A 1 s heartbeat period, with a URL that carries EPG_ID and PAUSE_SEC.
        val tracking = Gson().fromJson("""{"heartbeat_period_sec": 1, "events": {"heartbeat": ["${server.baseUrl()}/player/track/hb?epg={{EPG_ID}}&pause={{PAUSE_SEC}}"]}}""", Tracking::class.java)
        val times = TimeCountsResolver()
        val tracker = ValvoroStatisticTracker(TrackingConfigMapper.mapConfigToInfo(tracking), TrackingMustacheResolver(times).apply { setEpgId("301") }, times, AdCounter(), null)
        fun beats() = server.requests().filter { it.startsWith("GET /player/track/hb") }
        // While only paused, before any play, no heartbeat is sent.
        tracker.pauseStart()
        Thread.sleep(1200)
        assertEquals("no heartbeat before the first play", 0, beats().size)

        // Heartbeats start at the first play. Over 2.5 s at a 1 s period, exactly two are sent
        // before release.
        tracker.trackFirstPlayOrAd()
        Thread.sleep(2500)
        tracker.releaseTracker()
        val sent = beats()
        assertEquals(sent.toString(), 2, sent.size)
        // The pause began about 1.2 s before the first play, so a beat 1 s after the play reports
        // pause=2, counted from the pause's start.
        assertTrue("the pause counted since the start, then since the last beat", sent.contains("GET /player/track/hb?epg=301&pause=2"))
        Thread.sleep(1200)
        // After releaseTracker, no more beats arrive.
        assertEquals(sent, beats())

        // A HeartbeatTracker on the released tracker is started and stopped at once. Nothing may
        // be sent in the next 1.2 s.
        HeartbeatTracker(tracker).apply { startHeartbeat(); stopHeartbeats() }
        Thread.sleep(1200)
        assertEquals("stopHeartbeats stops the heartbeat loop too", sent, beats())
    }

    @Test
    fun adSyncWithoutAnSdkAnswersAtOnce() {
        val sync = VtvAdSdkSync()
        // Both calls must return within 2 s, and prepareAd gives false.
        assertFalse(runBlocking { withTimeout(2_000) { sync.prepareAd() } })
        runBlocking { withTimeout(2_000) { sync.playAd() } }
    }

    @Test
    fun restrictionsMoveToTheNextMirrorAfterAnHttpError() {
        val repository = RestrictionsRepository.createInstance(RetrofitOkHttpClient.getClient(null, 5000, 5000),
            listOf("${server.baseUrl()}/player/restrictions/missing.json", "${server.baseUrl()}/player/restrictions/kino.json"), SecondaryApiErrorListener.Empty)
        // The first call tries the missing mirror and gives null. The second call uses the next
        // mirror and gives a result.
        assertNull(repository.restrictionsResult())
        assertNotNull(repository.restrictionsResult())
    }

    @Test
    fun configuredBuffersReachTheLoadControl() {
        // Buffer seconds from the remote config become milliseconds in LoadControlsProperties: 15
        // becomes 15_000, 50 becomes 50_000, 2 becomes 2_000 and 5 becomes 5_000.
        val remote = Gson().fromJson("""{"min_buffer_sec": 15, "max_buffer_sec": 50, "buffer_for_playback_sec": 2, "buffer_for_playback_after_rebuffer_sec": 5}""", RemoteConfig::class.java)
        val configuration = PlayerConfiguration.createConfiguration().apply { populateWithRemoteConfig(remote, ApiMustacheResolver()) }
        val source = PlayerDataSourceMapper.mapDataToLivePlayerDataSource(SourceInfo(VideoType.HLS, stream("u"), 0, 0, 0), null, configuration,
            true, null, null, SecondaryApiErrorListener.Empty, false)
        assertEquals(LoadControlsProperties(15_000, 50_000, 2_000, 5_000), source.loadControlsProperties)
    }

    @Test
    fun cancelledStreamListRequestReportsNothing() {
        // The soTimeout of 10 s bounds accept() below, so the test cannot hang there if no
        // connection comes.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            silent.soTimeout = 10_000
            val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
            val provider = LiveStreamInfoProvider(RetrofitOkHttpClient.getClient(null, 5000, 5000),
                LiveStreamApiDataSource("http://127.0.0.1:${silent.localPort}/streams.json", emptyList(), "", emptyList(), null, "", null, ""),
                ApiMustacheResolver(), TeleportConfig())
            provider.requestLiveStreamInfo(object : LiveStreamInfoProvider.LiveStreamPlaylistListener {
                override fun onComplete(liveStreamInfo: LiveStreamInfo?) { events.add(liveStreamInfo) }
                override fun onError(errorType: ErrorId) { events.add(errorType) }
                override fun onSecondaryApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?) { events.add(httpErrorCode) }
                override fun onSecondaryApiParseResponseError(apiUrl: String?, e: Throwable?) { events.add(e) }
            })
            // Idles the main looper so that work posted by requestLiveStreamInfo runs.
            shadowOf(Looper.getMainLooper()).idle()
            // The request is on its way (the server never answers): the player is torn down.
            silent.accept().use {
                // accept() has returned, so the connection is open and the call is in flight when
                // it is cancelled. The sleep and idle give any callback time to arrive.
                provider.cancelActiveCall()
                Thread.sleep(500)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // A cancelled call must reach none of the four listener methods.
            assertEquals(emptyList<Any?>(), events)
        }
    }
}
