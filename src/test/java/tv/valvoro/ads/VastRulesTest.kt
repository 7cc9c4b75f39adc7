/*
 * Checks, on small hand-written VAST documents, how the parser turns XML into ads and creatives
 * and how the URL helpers fill placeholders. The vast helper wraps a creative fragment into a
 * one-ad InLine document with fixed Impression and Error URLs, then parses it with an optional
 * allow-list of media domains; media builds the MediaFile elements it is given. Most tests read
 * fields of the parsed pods, and the first also merges a parsed Wrapper into an InLine with += and
 * checks what the merge appends. The placeholder test chains prepareUrl, prepareUrlWithParams and
 * clearEmptyParams in that order.
 */
package tv.valvoro.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valvoro.extensions.VAST
import ru.valvoro.extensions.clearEmptyParams
import ru.valvoro.extensions.prepareErrorUrl
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.extensions.prepareUrlWithParams
import ru.valvoro.extensions.toXmlDocument
import ru.valvoro.models.Ad
import ru.valvoro.models.Extension
import ru.valvoro.models.FileType
import ru.valvoro.models.TrackingEvent.EventType
import ru.valvoro.models.VAST

/** The rules the ad SDK's VAST handling rests on. */
@RunWith(RobolectricTestRunner::class)
class VastRulesTest {

    /**
     * The document's own Error URL comes before the ad's, and the ad's second Impression is blank,
     * so tests can check error order and blank dropping; the !! fails the test at once if the text
     * yields no VAST element.
     */
    private fun vast(linear: String, allowed: List<String> = emptyList()) = VAST.createFromXml(
        "http://vast/tag",
        """<VAST version="3.0"><Error>http://t/vast-error</Error><Ad id="a1"><InLine>
            <Impression>http://t/imp</Impression><Impression> </Impression><Error>http://t/ad-error</Error>
            <Creatives><Creative>$linear</Creative></Creatives></InLine></Ad></VAST>""".toXmlDocument().VAST!!,
        allowed,
    )

    /**
     * One 640x360 mp4 MediaFile per URL, joined with no separator, so several files land in one
     * MediaFiles element.
     */
    private fun media(vararg urls: String) = urls.joinToString("") {
        """<MediaFile type="video/mp4" width="640" height="360">$it</MediaFile>"""
    }

    @Test
    fun parsesInLineAdsAndMergesTheWrappersThatLedToThem() {
        // The second Tracking uses Start with a capital S, and the last MediaFile is JavaScript
        // with no apiFramework; both are there to be dropped or marked unsupported below.
        val inLine = vast("""<Linear><Duration>00:01:02.5</Duration>
            <TrackingEvents><Tracking event="start">http://t/start</Tracking><Tracking event="Start">http://t/x</Tracking></TrackingEvents>
            <MediaFiles>${media("http://m/a.mp4")}<MediaFile type="application/javascript" apiFramework="VPAID">http://m/v.js</MediaFile>
            <MediaFile type="application/javascript">http://m/plain.js</MediaFile></MediaFiles></Linear>""").pods.single() as Ad.InLine
        val linear = inLine.creatives.single()

        // 00:01:02.5 is 1 minute, 2 seconds and a half: 60 + 2 + 0.5 = 62.5.
        assertEquals(62.5, linear.duration, 0.0)
        // Event names are case-sensitive; blank impressions are dropped; the VAST's own Error URLs
        // come before the ad's.
        assertEquals(listOf(EventType.start), linear.trackingEvents.map { it.type })
        assertEquals(listOf("http://t/imp"), inLine.impression)
        assertEquals(listOf("http://t/vast-error", "http://t/ad-error"), inLine.errors)
        // JavaScript counts as VPAID only with apiFramework="VPAID".
        assertEquals(listOf(FileType.VIDEO, FileType.VPAID, FileType.NOT_SUPPORTED), linear.mediaFiles.map { it.fileType })

        // A Wrapper naming the next document in VASTAdTagURI, with its own Impression, Error and a
        // complete tracker that the merge must carry into the InLine.
        val wrapperDoc = """<VAST><Ad><Wrapper><VASTAdTagURI>http://vast/inner</VASTAdTagURI><Impression>http://t/w-imp</Impression>
            <Error>http://t/w-error</Error><Creatives><Creative><Linear><TrackingEvents><Tracking event="complete">http://t/w-complete</Tracking>
            </TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>""".toXmlDocument().VAST!!
        val wrapper = VAST.createFromXml("http://vast/outer", wrapperDoc, emptyList()).pods.single() as Ad.Wrapper
        assertEquals("http://vast/inner", wrapper.referenceUri)

        // linear was taken before the merge, so the check on it below shows that the same creative
        // object gains the wrapper's complete event; the wrapper's impressions and errors go after
        // the InLine's own, and the two ads end up with one uuid.
        inLine += wrapper
        assertEquals(listOf("http://t/imp", "http://t/w-imp"), inLine.impression)
        assertEquals(listOf("http://t/vast-error", "http://t/ad-error", "http://t/w-error"), inLine.errors)
        assertEquals(listOf(EventType.start, EventType.complete), linear.trackingEvents.map { it.type })
        assertEquals(wrapper.uuid, inLine.uuid)
    }

    @Test
    fun everyAdKeepsItsOwnId() {
        // Three ads of mixed kinds: the pods keep the document's order and each its own id, the
        // Wrapper between InLines included.
        val doc = """<VAST version="3.0"><Ad id="i1"><InLine/></Ad>
            <Ad id="w2"><Wrapper><VASTAdTagURI>http://vast/inner</VASTAdTagURI></Wrapper></Ad><Ad id="i3"><InLine/></Ad></VAST>"""
        assertEquals(listOf("i1", "w2", "i3"), VAST.createFromXml("http://vast/tag", doc.toXmlDocument().VAST!!, emptyList()).pods.map { it.ID })
    }

    @Test
    fun skipAndCloseOffsetsAreInSecondsOrAShareOfTheDuration() {
        // Builds a 40-second linear with the given attribute text and returns its parsed skip
        // offset in seconds, or null.
        fun skipOffset(attribute: String) =
            (vast("""<Linear $attribute><Duration>00:00:40</Duration><MediaFiles>${media("http://m/a.mp4")}</MediaFiles></Linear>""")
                .pods.single() as Ad.InLine).creatives.single().skipOffset

        assertEquals(5.0, skipOffset("""skipoffset="00:00:05"""")!!, 0.0)
        // A percentage is a share of Duration: 25% of 40 s is 10 s.
        assertEquals(10.0, skipOffset("""skipoffset="25%"""")!!, 0.0)
        // With no skipoffset attribute the result is null, not zero.
        assertNull(skipOffset(""))

        // The ad server's extensions: skipTime lets the ad be skipped, skipTime2 closed, from that second.
        fun extension(type: String, text: String) =
            Extension.createFromXml("""<Extension type="$type">$text</Extension>""".toXmlDocument().documentElement)
        assertEquals(7.0, (extension("skipTime", "00:00:07") as Extension.SkipTime).value, 0.0)
        assertEquals(12.5, (extension("skipTime2", "00:00:12.500") as Extension.SkipTime2).value, 0.0)
        // Extension types are matched case-sensitively: skiptime is not skipTime and gives null.
        assertNull(extension("skiptime", "00:00:07"))
    }

    @Test
    fun mediaFilesComeOnlyFromAllowedDomains() {
        // Four files: a subdomain, the bare domain, another host and a URL with no host; returns
        // the URLs left after the allow-list.
        fun kept(allowed: List<String>) = (vast(
            """<Linear><MediaFiles>${media("http://ads.example.org/a.mp4", "http://example.org/b.mp4", "http://other.net/c.mp4", "no-host")}</MediaFiles></Linear>""",
            allowed,
        ).pods.single() as Ad.InLine).creatives.flatMap { it.mediaFiles }.map { it.url }

        // A *. pattern matches ads.example.org but not example.org itself, so the bare domain
        // needs an entry of its own.
        assertEquals(listOf("http://ads.example.org/a.mp4"), kept(listOf("*.example.org")))
        assertEquals(listOf("http://ads.example.org/a.mp4", "http://example.org/b.mp4"), kept(listOf("*.example.org", "example.org")))
        // An empty list filters no host, yet the URL with no host is still dropped.
        assertEquals(listOf("http://ads.example.org/a.mp4", "http://example.org/b.mp4", "http://other.net/c.mp4"), kept(emptyList()))
        // An InLine whose every file is dropped keeps no creative.
        assertEquals(emptyList<String>(), kept(listOf("nothing.here")))
    }

    @Test
    fun fillsMustachesAndBracketsAndDropsTheUnfilledOnes() {
        // Known placeholders are filled, AD_SLOT_REMAIN_SEC from the number passed to
        // prepareUrlWithParams; unknown ones are left for clearEmptyParams.
        val url = "http://a/v?s={{AD_SLOT_REMAIN_SEC}}&p=[puid]&q={{Page}}&x=[UNKNOWN]&y={{unknown}}"

        // Trace: {{Page}} matches the key {{page}} and [puid] matches [PUID], so lookup ignores
        // case; the value a b&c is encoded to a%20b%26c; 25 fills s; clearEmptyParams then empties
        // x and y but keeps their names.
        assertEquals(
            "http://a/v?s=25&p=a%20b%26c&q=main&x=&y=",
            url.prepareUrl(mapOf("{{page}}" to "main"), mapOf("[PUID]" to "a b&c"))
                .prepareUrlWithParams(25).clearEmptyParams(),
        )
        // Without a slot length the remaining seconds are not known and the placeholder is dropped.
        assertEquals("http://a/v?s=", "http://a/v?s={{AD_SLOT_REMAIN_SEC}}".prepareUrlWithParams(null).clearEmptyParams())
        // The lowercase [errorcode] placeholder takes the code given.
        assertEquals("http://t/e?code=303", "http://t/e?code=[errorcode]".prepareErrorUrl(303))
    }
}
