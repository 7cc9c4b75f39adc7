/*
 * Runs a real player fragment inside a Robolectric activity against the test server. It checks
 * that the TVIS overlay for programme 31 appears in the fragment's TVIS container and is tracked
 * from request to end. runUntil advances the main looper in 100 ms steps while wall-clock time
 * passes, so the fragment's network work and its main-thread callbacks both get to run.
 */
package ru.valvoro.tvis

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valvoro.tvis.views.TvisContainerView
import tv.federal.WithStandInServer
import tv.federal.online.R
import tv.federal.ui.player.fragments.ValvoroPlayerFragment
import tv.federal.ui.player.models.ValvoroPlayerChannel

/** The player starts the overlays for the current programme's TVIS entry (stubs/data/tvis/config.json). */
@RunWith(RobolectricTestRunner::class)
class TvisPlayerTest : WithStandInServer() {

    /**
     * Polls condition until it holds or millis of wall-clock time run out. It returns quietly on
     * timeout, so a failure shows up in the assertions after it.
     */
    private fun runUntil(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    /**
     * True once the server has seen a tracking GET for event with programme=31. startsWith lets
     * more query parameters follow.
     */
    private fun tracked(event: String) = server.requests().any { it.startsWith("GET /player/track/$event?programme=31") }

    @Test
    fun programmeWithATvisEntryShowsTheOverlayAndTracksIt() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ValvoroPlayerFragment.newInstance(ValvoroPlayerChannel(
            9, "ТВИС", server.baseUrl() + "/logos/tvis.png", server.baseUrl() + "/tvis/config.json", true))
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // The container's visibility and its single child are checked only once the start event
        // has been tracked.
        runUntil(30_000) { tracked("tvis_creative_start") }
        val container = fragment.requireView().findViewById<TvisContainerView>(R.id.tvis_container)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, container.childCount)
        // The overlay is gone only after its end is tracked, so the final visibility check waits
        // for that hit.
        runUntil(15_000) { tracked("tvis_creative_end") }

        assertTrue(server.requests().contains("GET /tvis/schedule.json"))
        assertTrue(server.requests().any { it.startsWith("GET /tvis/selection.xml") })
        listOf("tvis_request", "tvis_creative_start", "tvis_creative_end").forEach { assertTrue(it, tracked(it)) }
        assertEquals(View.GONE, container.visibility)
    }
}
