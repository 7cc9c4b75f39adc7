/*
 * Robolectric tests that run the player fragment end to end against the backend server from
 * WithStandInServer, reading results from the server's request log, the ExoPlayer behind the
 * player view, the shown dialogs and shared preferences. Most tests start the fragment with start,
 * which builds it from a remote config URL and adds it to a bare activity, then poll with runUntil
 * until the player or a dialog reaches the state under test. runUntil and the direct idle calls
 * share the main looper, so looper-timed work such as periodic checks and timeouts moves only when
 * a test advances it. The server and its request log are static for the class, so several tests
 * first record a count and then compare against it.
 */
package ru.welsavia.channelone.tv1player.player

import android.app.AlertDialog
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.util.QualityUtils
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo
import ru.welsavia.channelone.tv1player.providers.AdFoxProvider
import ru.welsavia.channelone.tv1player.providers.MediahillsProvider
import tv.federal.WithStandInServer
import stubs.chromecast.ChromecastDevice

@RunWith(RobolectricTestRunner::class)
class ValvoroTVPlayerFragmentTest : WithStandInServer() {

    companion object {
        /**
         * Polls condition until it holds or millis of wall-clock time pass. Each round moves the
         * Android clock 50 ms and sleeps 50 ms, so a 20_000 budget allows at most about 400
         * rounds, fewer when the condition itself is slow. A timeout does not fail the test; the
         * caller's following asserts report it, which is why several tests repeat the condition as
         * an assert.
         */
        fun runUntil(millis: Long, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + millis
            while (!condition() && System.currentTimeMillis() < end) {
                // The player's waits run on the Android clock, which moves here as the real one does.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                // The real sleep gives background threads, such as the HTTP calls to the server,
                // time to post their results back to the main looper.
                Thread.sleep(50)
            }
            // A last idle runs whatever the final round or the condition posted, so the caller
            // asserts on a drained looper.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /**
         * Any missing link gives null: no view yet, no player set on the view, or no current media
         * item. Tests treat null as "nothing playing yet".
         */
        fun playingUrl(fragment: ValvoroTVPlayerFragment): String? =
            fragment.view?.findViewById<StyledPlayerView>(R.id.player_view)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()

        /** Starts the SDK's fragment as a host app does: the builder, then a fragment transaction. */
        fun start(config: String, build: PlayerLiveFragmentBuilder.() -> Unit = {}): ValvoroTVPlayerFragment {
            val builder = PlayerLiveFragmentBuilder()
            // The name picks the config file on the server, e.g. "kino" requests
            // /player/config/kino.json.
            builder.buildWithRemoteConfig("${server.baseUrl()}/player/config/$config.json")
            builder.build()
            val fragment = builder.result
            // setup() takes the activity through create, start and resume; commitNow attaches the
            // fragment synchronously, so its view exists when start returns.
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            return fragment
        }
    }

    @Test
    fun builderArgumentsFillTheConfiguration() {
        val fragment = start("music") {
            setIsTvPlayer(true)
            setTimezone("Asia/Novosibirsk")
            playAfterInit(false)
            isProgramTitleVisible(false)
        }
        with(fragment.playerConfiguration) {
            assertTrue(isTvPlayer)
            assertEquals("Asia/Novosibirsk", clientSelectedTimezone)
            assertEquals(false, isPlayAfterInit)
            assertEquals(false, isProgramTitleVisible)
            // No controls layout is passed, so the configuration is expected to hold the default
            // live-stream controls layout resource.
            assertEquals(R.layout.live_stream_controls_default, resLiveStreamControls)
        }
    }

    @Test
    fun orbitStreamsEpgTrackingAndProvidersRunFromTheRemoteConfig() {
        // Baseline of the shared request log, so the checks below count only this test's requests.
        val requestsBefore = server.requests().size
        var orbit: OrbitInfo? = null
        val fragment = start("kino")
        // Kotlin delegation forwards every callback to the Empty listener, and only onOrbitChanged
        // is overridden to capture the orbit the fragment reports.
        fragment.setValvoroTVPlayerListener(object : ValvoroTVPlayerListener by ValvoroTVPlayerListener.Empty {
            override fun onOrbitChanged(orbitInfo: OrbitInfo) {
                orbit = orbitInfo
            }
        })
        // The wait needs both a media item in the player and a non-empty programme title before
        // the request log is sliced.
        runUntil(20_000) { playingUrl(fragment) != null && fragment.liveStreamVideoPanel.findViewById<TextView>(R.id.program_title).text.isNotEmpty() }
        val requests = server.requests().drop(requestsBefore)

        assertEquals(301, orbit?.epgId)
        assertTrue(requests.any { it.startsWith("GET /player/streams/kino.json?orbit=msk") })
        assertTrue(playingUrl(fragment)!!.startsWith("${server.baseUrl()}/hls/one/playlist.m3u8?wmsAuthSign="))
        // The init pixel must carry two 36-character ids in UUID form for sid and uid, os=android,
        // and the same epg id 301 the orbit reported.
        assertTrue(requests.any { it.matches(Regex("GET /player/track/init_complete\\?sid=[0-9a-f-]{36}&uid=[0-9a-f-]{36}&os=android&epg=301")) })
        val title = fragment.liveStreamVideoPanel.findViewById<TextView>(R.id.program_title).text.toString()
        // Any of the three programmes may be current when the wait ends, so membership is checked;
        // the first argument prints the actual title on failure.
        assertTrue(title, title in listOf("Утренний фильм", "Дневной сеанс", "Вечерняя премьера"))
        // The provider classes' static getters, read with the application context, must return the
        // values the server answered.
        assertEquals("stand-in-lpdid-1", AdFoxProvider.getLpdid(RuntimeEnvironment.getApplication()))
        assertEquals("25-34", MediahillsProvider.getAges(RuntimeEnvironment.getApplication()))
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.watermark_container).visibility)

        // The EPG's programmes last 6 s here: the title follows the programme that comes next.
        runUntil(15_000) { fragment.liveStreamVideoPanel.findViewById<TextView>(R.id.program_title).text.toString() != title }
        // runUntil does not fail on timeout, so the change of title is asserted again here.
        assertTrue(fragment.liveStreamVideoPanel.findViewById<TextView>(R.id.program_title).text.toString() != title)
    }

    @Test
    fun vLightTokenSwitchesToTheReserveConfig() {
        // The token is a JSON object whose result.vlbeat names the server's check endpoint,
        // Base64-encoded; NO_WRAP keeps it free of line breaks.
        val token = Base64.encodeToString("""{"result":{"vlbeat":"${server.baseUrl()}/player/api/vlbeat.json"}}""".toByteArray(), Base64.NO_WRAP)
        val fragment = start("kino") { setVlight(token) }
        runUntil(20_000) { playingUrl(fragment) != null }

        // The fragment is started with kino, yet the music config and music streams are expected
        // to have been requested.
        assertTrue(server.requests().any { it.startsWith("GET /player/config/music.json") })
        assertTrue(server.requests().any { it.startsWith("GET /player/streams/music.json") })

        // The check a minute on finds the reserve config already playing: the player is not restarted.
        fun checks() = server.requests().count { it.startsWith("GET /player/api/vlbeat.json") }
        fun configs() = server.requests().count { it.startsWith("GET /player/config/music.json") }
        // Baselines for both counters, taken once the player is already playing.
        val checksBefore = checks()
        val configsBefore = configs()
        // Moves the Android clock 61 s in one step, past the one-minute check, so the periodic
        // check comes due without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        runUntil(5_000) { checks() > checksBefore }
        // Up to 2 s are given for a further config fetch to show up; the assert then demands that
        // none did.
        runUntil(2_000) { configs() > configsBefore }
        assertEquals(configsBefore, configs())
    }

    @Test
    fun fillTypeSetBeforeTheViewIsApplied() {
        // Built without start: no build() call and no activity yet, so the fill type below is set
        // while the fragment has no view.
        val fragment = PlayerLiveFragmentBuilder().apply { buildWithRemoteConfig("${server.baseUrl()}/player/config/music.json") }.result
        fragment.setPlayerViewFillType(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The mode set before the view existed must have reached the player view created on
        // attach.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, fragment.requireView().findViewById<StyledPlayerView>(R.id.player_view).resizeMode)
    }

    @Test
    fun restrictionWindowPlaysTheReplacement() {
        val fragment = start("kino_premier")
        // The wait ends once the current media item comes from the /hls/news/ path rather than the
        // channel's own stream.
        runUntil(20_000) { playingUrl(fragment)?.contains("/hls/news/") == true }

        assertEquals("${server.baseUrl()}/hls/news/index.m3u8", playingUrl(fragment))
        // The blackout start pixel is matched exactly, slug and blackout id 1 with no other
        // parameters.
        assertTrue(server.requests().any { it == "GET /player/track/blackout_start?slug=kino_premier&blackout=1" })
    }

    @Test
    fun configThatCannotBeFetchedShowsTheErrorDialog() {
        // The server answers 404 for this path until clearFailures; the finally block clears it
        // even when start or the wait throws, so later tests in the class see a working config.
        server.failPath("/player/config/music.json", 404)
        try {
            start("music")
            runUntil(10_000) { ShadowDialog.getLatestDialog() is AlertDialog }
        } finally {
            server.clearFailures()
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = shadowOf(dialog).message.toString()
        // Only the error-code suffix is checked, not the localized text before it.
        assertTrue(message, message.endsWith("(API0NW)"))
        // A positive button must be present for the user to act on the error.
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun qualityDialogAndCappingReachThePlayer() {
        val fragment = start("kino")
        runUntil(20_000) { playingUrl(fragment) != null }
        // The ExoPlayer instance the view holds; its track selection parameters are where the
        // capping and the view size end up.
        val exo = fragment.requireView().findViewById<StyledPlayerView>(R.id.player_view).player!!
        // The config caps at 2000 kbps; the capping URL, fetched 1 s after the start, lowers it to 1500.
        runUntil(5_000) { exo.trackSelectionParameters.maxVideoBitrate == 1_500_000 }
        assertEquals(1_500_000, exo.trackSelectionParameters.maxVideoBitrate)
        // The view's size limits the video size once the view is laid out with the player in it.
        fragment.requireView().layout(0, 0, 640, 360)
        // With the view laid out at 640×360, the maximum video size must equal the view's size.
        assertEquals(640 to 360, exo.trackSelectionParameters.maxVideoWidth to exo.trackSelectionParameters.maxVideoHeight)

        // Clicks the quality button, idles the looper so the dialog shows, and returns the latest
        // dialog.
        fun openQualityDialog(): AlertDialog {
            fragment.liveStreamVideoPanel.findViewById<View>(R.id.qualityButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        val dialog = openQualityDialog()
        // No video track is known yet (no decoder here): the dialog offers the fixed list, Auto chosen.
        val labels = listOf(R.string.quality_1080p, R.string.quality_720p, R.string.quality_480p, R.string.quality_360p, R.string.quality_240p, R.string.quality_auto)
        // Adapter items, read as strings, must equal the resource strings in this order: five
        // fixed qualities from 1080p down, then Auto at index 5.
        assertEquals(labels.map { fragment.getString(it) }, (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        assertEquals(5, dialog.listView.checkedItemPosition)

        // Index 0 is 1080p in the list above; the positive button then confirms the choice.
        shadowOf(dialog).clickOnItem(0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The confirmed choice is persisted, and a newly opened dialog checks index 0 again.
        assertEquals(Quality.q1080p, QualityUtils.getFromSharedPreferences(fragment.requireContext()))
        assertEquals(0, openQualityDialog().listView.checkedItemPosition)
    }

    @Test
    fun noFirstPlayShowsTheWarningWhoseButtonRetries() {
        val fragment = start("music")
        // The wait ends only on a dialog that has a view with id button, the loading-timeout
        // warning, together with a media item in the player.
        runUntil(20_000) { playingUrl(fragment) != null && ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.button) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(fragment.getString(R.string.loading_timeout_message), dialog.findViewById<TextView>(R.id.text).text.toString())
        fun streamRequests() = server.requests().count { it.startsWith("GET /player/streams/music.json") }
        fun initPixels() = server.requests().count { it.startsWith("GET /player/track/init_complete?slug=music") }
        // Counts before the retry, so new requests after the click can be told apart.
        val before = streamRequests()
        val pixels = initPixels()

        // The retry must dismiss the warning and restart the stream, which shows as a new streams
        // request and a new init_complete pixel.
        dialog.findViewById<Button>(R.id.button).performClick()
        runUntil(10_000) { streamRequests() > before && initPixels() > pixels }
        assertFalse(dialog.isShowing)
        // Repeated as asserts because the wait above does not fail on timeout.
        assertTrue(streamRequests() > before)
        // The restarted player's tracker still sends.
        assertTrue(initPixels() > pixels)
    }

    @Test
    fun chromecastIsFoundListedAndGivenTheStartRequest() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(android.net.wifi.WifiManager::class.java)
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(org.robolectric.shadows.ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"))
        })
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
        // use closes the device when the block ends, also when an assert inside fails.
        ChromecastDevice.start("StandIn-TV", "Living room").use { device ->
            val fragment = start("music")
            // Up to 30 s are given for discovery; the wait ends once the cast service lists any
            // device.
            runUntil(30_000) { fragment.chromeCastService?.getDevices()?.isNotEmpty() == true }
            fragment.showAvailableChromeCastDevicesDialog()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog must list one entry, the first string passed to ChromecastDevice.start.
            assertEquals(listOf("StandIn-TV"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it) })

            shadowOf(dialog).clickOnItem(0)
            // Waits until the device has received a message on the player's namespace.
            runUntil(15_000) { device.received().any { it.startsWith("urn:x-cast:tv.valvoro.player ") } }
            val received = device.received()
            // The receiver namespace must have seen a LAUNCH request for the player's app id
            // before the start request.
            assertTrue(received.toString(), received.any { it.startsWith("""urn:x-cast:com.google.cast.receiver {"type":"LAUNCH","appId":"STANDIN1"""") })
            // The requestId field is removed before comparing because its number varies; single
            // also demands exactly one player-namespace message.
            assertEquals("""urn:x-cast:tv.valvoro.player {"action":"start","receiver_config_url":"${server.baseUrl()}/player/config/music.json"}""",
                received.single { it.startsWith("urn:x-cast:tv.valvoro.player ") }.replace(Regex(",\"requestId\":\\d+"), ""))
            // Casting goes on while the device runs the app.
            Thread.sleep(1_000)
            shadowOf(Looper.getMainLooper()).idle()
            // After a second of real time and a drained looper, the service must still report
            // streaming.
            assertTrue(fragment.chromeCastService!!.isStreaming)
        }
    }
}
