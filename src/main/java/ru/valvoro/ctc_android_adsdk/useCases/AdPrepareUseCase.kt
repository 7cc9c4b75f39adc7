/*
 * Resolves each pod of a parsed VAST response to an inline ad, following wrapper references over
 * the network, and then builds a ready view for every usable creative. prepareAd awaits the lazy
 * vastAds job, which runs every pod through the recursive unwrap; unwrap fetches, parses and
 * recurses, firing error-tracking URLs and publishing progress to the state flow at each step.
 * Each resolved inline ad's linear creatives go to the video, MRAID or VPAID builder, which
 * creates its view on the main dispatcher, and the results collect in creatives. mapAdToAdData
 * builds the reporting payload, and getPreferredBitrateFile picks a media file within the
 * configured quality limits.
 */
package ru.valvoro.ctc_android_adsdk.useCases

import android.content.Context
import android.graphics.Point
import android.util.Log
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext
import ru.valvoro.ctc_android_adsdk.adSettings.MraidSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.mraid.MraidData
import ru.valvoro.ctc_android_adsdk.mraid.MraidView
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.ctc_android_adsdk.view.VASTVideoView
import ru.valvoro.ctc_android_adsdk.view.VPaidView
import ru.valvoro.extensions.VAST
import ru.valvoro.extensions.mapToSingleCreativeList
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.extensions.toXmlDocument
import ru.valvoro.interfaces.AdView
import ru.valvoro.models.Ad
import ru.valvoro.models.Creative
import ru.valvoro.models.ErrorTracking
import ru.valvoro.models.Extension
import ru.valvoro.models.FileType
import ru.valvoro.models.MediaFile
import ru.valvoro.models.VAST
import ru.valvoro.models.VPaidModel
import ru.valvoro.models.VPaidParameters
import ru.valvoro.models.VPaidViewMode
import ru.valvoro.models.VastVideoModel
import tv.valvoro.ads.entries.AdData
import tv.valvoro.ads.entries.CreativeQuality
import tv.valvoro.ads.listeners.AdViewListener

/**
 * delegateEvents is attached to video and VPAID views only; the MRAID builder does not register
 * it.
 */
class AdPrepareUseCase(
    val vast: VAST,
    val settings: VastSettings,
    val context: Context,
    val delegateEvents: AdViewListener
) : CoroutineScope {
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope or its siblings; view
     * creation switches to Dispatchers.Main explicitly.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
    /**
     * Starts as Empty and is overwritten at every unwrap step, so a collector of the StateFlow
     * sees only the latest value.
     */
    private val _state: MutableStateFlow<AdPrepareResult> = MutableStateFlow(AdPrepareResult.Empty)
    val state: StateFlow<AdPrepareResult> = _state.asStateFlow()
    data class CreativeViewModel(val adView: AdView, val ad: Ad.InLine)
    /**
     * Filled by prepareAd in pod order and never cleared, so a second prepareAd call appends a
     * second set of views.
     */
    val creatives = ArrayList<CreativeViewModel>()

    // Задача разворачивания всех обвязок
    val vastAds = async (start = CoroutineStart.LAZY) {
        // unwrap returns either an Ad.InLine or null, so this cast always holds.
        vast.pods.map { unwrap(it, 0) as Ad.InLine? }
    }

    /**
     * Suspends on wrapper fetches and MRAID downloads; exceptions thrown by a view builder are not
     * caught here and end the call.
     */
    suspend fun prepareAd() {
        // A null pod (one that could not be unwrapped) is skipped; the pods after it are still
        // prepared.
        for (vastAd in vastAds.await()) {
            vastAd?.let { inLine ->
                val linearList = if (settings.isMultiVastProcessing) inLine.creatives else inLine.creatives.mapToSingleCreativeList()
                if (linearList.isEmpty()) {
                    // could not create creatives
                    trackError(ErrorTracking.MediaFileNotFoundError(), inLine.errors)
                } else {
                    linearList.forEach { linear ->
                        when {
                            // The checks run in this order, so a creative that has both video and
                            // MRAID or VPAID becomes a video view.
                            linear.hasVideo -> prepareVideoView(makeVastVideoModel(inLine, linear)).let { creatives.add(CreativeViewModel(it, inLine)) }
                            linear.hasMRAID -> prepareMraidView(inLine, linear).let { creatives.add(CreativeViewModel(it, inLine)) }
                            linear.hasVPAID -> prepareVPaidView(makeVpaidModel(inLine, linear)).let { creatives.add(CreativeViewModel(it, inLine)) }
                            else -> {
                                trackError(ErrorTracking.UnsupportedMediaFileError(), inLine.errors)
                                // All unwrapping has already finished, so once AdError is set no
                                // later step overwrites it; the remaining creatives and pods are
                                // still processed.
                                _state.value = AdPrepareResult.AdError
                            }
                        }
                    }
                }
            } ?: continue
        }
    }

    // Функция, которая рекурсивно разворачивает обвязки до объявления InLine
    private suspend fun unwrap(ad: Ad?, depth: Int): Ad? { return when {
        // at most 5 nested wrappers are followed
        depth >= 5 -> {
            // too many vast wrappers
            trackError(ErrorTracking.WrapperNestingLimitError(), ad?.errors)
            // The depth check runs before the type check, so even an InLine is rejected here: one
            // returned by the fourth wrapper's fetch arrives at depth 4 and is kept, one behind a
            // fifth wrapper arrives at depth 5 and is dropped. ad may be null when reached from
            // the empty-VAST branch.
            _state.value = AdPrepareResult.ErrorWhileUnwrap(mapAdToAdData(ad, settings.sessionId), ErrorTracking.WrapperNestingLimitError())
            null
        }
        ad is Ad.InLine -> {
            // got inline ad
            _state.value = AdPrepareResult.EndProcessingAd(mapAdToAdData(ad, settings.sessionId))
            // With several pods, EndProcessingAd reflects whichever pod resolved last.
            ad
        }
        ad is Ad.Wrapper -> {
            // got wrapper ad
            _state.value = AdPrepareResult.GotWrapperAd(mapAdToAdData(ad, settings.sessionId))
            // Only the request uses the placeholder-substituted URL; the error states below report
            // the raw referenceUri.
            val url = ad.referenceUri.prepareUrl(settings.valuesForMustaches, settings.valuesForBrackets)
            val request = try {
                NetworkManager.getData(
                    url,
                    settings.httpClientSettings
                )
            } catch (e: Exception) {
                // request error
                trackError(ErrorTracking.RequestErrorOrTimeout(), ad.errors)
                _state.value = AdPrepareResult.ErrorWhileUnwrap(mapAdToAdData(ad, settings.sessionId, ad.referenceUri), ErrorTracking.RequestErrorOrTimeout())
                // Returns from unwrap itself, not just from the when branch.
                return null
            }

            val xmlResponse = try {
                // Awaiting the response and parsing it share this try, so an exception from either
                // is reported as XmlParsingError.
                request.await().toXmlDocument()
            } catch (e: Exception) {
                // xml parsing error
                trackError(ErrorTracking.XmlParsingError(), ad.errors)
                _state.value = AdPrepareResult.ErrorWhileUnwrap(mapAdToAdData(ad, settings.sessionId, ad.referenceUri), ErrorTracking.XmlParsingError())
                return null
            }

            val vast = xmlResponse.VAST
            if (vast == null) {
                // invalid xml
                trackError(ErrorTracking.VastValidationError(), ad.errors)
                _state.value = AdPrepareResult.ErrorWhileUnwrap(mapAdToAdData(ad, settings.sessionId, ad.referenceUri), ErrorTracking.VastValidationError())
                return null
            }
            // When no allowed domains are configured, an empty list is passed.
            val model = VAST.createFromXml(
                ad.referenceUri,
                vast,
                settings.httpClientSettings?.allowedAdvertDomains ?: emptyList()
            )
            // Only the first pod of the fetched response is followed; any further pods are
            // ignored.
            val pod = model.pods.firstOrNull()
            if (pod != null) {
                // Combines the wrapper into the child pod through Ad's plusAssign before the
                // recursion.
                pod += ad
                unwrap(pod, depth + 1)
            } else {
                // vast is empty
                trackError(ErrorTracking.EmptyVastError(), ad.errors)
                _state.value = AdPrepareResult.NoBannerWhileUnwrap(mapAdToAdData(ad, settings.sessionId, ad.referenceUri))
                // Recursing with null sends a null ad to the else branch, or to the nesting-limit
                // branch if depth + 1 reaches 5, which then overwrites NoBannerWhileUnwrap.
                return unwrap(null, depth + 1)
            }
        }
        else -> {
            // null
            null
        }
    } }

    /**
     * When the ad has no error URLs, nothing is sent.
     */
    private suspend fun trackError(errorTracking: ErrorTracking, urls: List<String>?) {
        urls?.let {
            NetworkManager.error(errorTracking, it, settings.httpClientSettings)
        }
    }

    /**
     * Describes the ad through its first creative. A null ad or one with no creatives yields an
     * AdData holding only vastLoadUrl = url, which defaults to an empty string. hasEmptyTemplate
     * is true for an ID of null, "" or "empty".
     */
    fun mapAdToAdData(ad: Ad?, sessionId: String?, url: String = ""): AdData {
        if (ad != null) {
            val creative = ad.creatives?.firstOrNull()
            creative?.run {
                return AdData(
                    adId = ad.ID,
                    vastLoadUrl = vastUrl,
                    vastCreativeId = ad.extensions?.filterIsInstance<Extension.BannerId>()?.firstOrNull()?.bannerId,
                    vastCreativeType = mediaFiles.firstOrNull()?.mimeType,
                    sessionId = sessionId,
                    vastCreativeUrl = if (hasVideo)
                        getPreferredBitrateFile(mediaFiles).url
                    else mediaFiles.firstOrNull()?.url,
                    hasEmptyTemplate = ad.ID == null || ad.ID == "" || ad.ID == "empty"
                )
            }
        }
        return AdData(vastLoadUrl = url)
    }

    private fun makeVpaidModel(ad: Ad.InLine, linear: Creative.Linear): VPaidModel {
        // Requires a media file of type VPAID; first throws NoSuchElementException when none
        // exists.
        val mediaFile = linear.mediaFiles.first { it.fileType == FileType.VPAID }
        val point = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(point)
        // Width, height and duration are truncated to Int, and the view mode is always FULLSCREEN.
        return VPaidModel(
            adId = ad.ID,
            content = mediaFile.url,
            contentType = mediaFile.mimeType,
            vastUrl = linear.vastUrl,
            parameters = VPaidParameters(
                width = mediaFile.width.toInt(),
                height = mediaFile.height.toInt(),
                bitrate = mediaFile.bitrate,
                vpaidViewMode = VPaidViewMode.FULLSCREEN,
                creativeData = linear.adParameters,
                duration = linear.duration.toInt()
            ),
            extensions = ad.extensions,
            videoClicks = linear.videoClicks.toList(),
            impressions = ad.impression,
            trackingEvents = linear.trackingEvents,
            errors = ad.errors
        )
    }

    /**
     * Конструктор модели VastVideoModel
     */
    private fun makeVastVideoModel(ad: Ad, linear: Creative.Linear): VastVideoModel =
        VastVideoModel(
            adId = ad.ID,
            contentType = linear.mediaFiles.firstOrNull()?.mimeType ?: FileType.NOT_SUPPORTED.name,
            videoUrl = getPreferredBitrateFile(linear.mediaFiles).url,
            vastUrl = linear.vastUrl,
            trackingEvents = linear.trackingEvents,
            extensions = ad.extensions,
            impression = ad.impression,
            creativeDuration = linear.duration,
            skipOffset = linear.skipOffset,
            videoClicks = linear.videoClicks,
            errors = ad.errors
        )

    /**
     * Android views are created and prepared on the main thread; the listener is added before
     * prepare is called.
     */
    private suspend fun prepareVideoView(model: VastVideoModel): VASTVideoView = withContext(Dispatchers.Main) {
        val videoView = VASTVideoView(context)
        videoView.multicast.addDelegate(delegateEvents)
        videoView.prepare(model, settings)
        videoView
    }

    private suspend fun prepareVPaidView(model: VPaidModel): VPaidView = withContext(Dispatchers.Main) {
        val vpaidView = VPaidView(context)
        vpaidView.multicast.addDelegate(delegateEvents)
        vpaidView.prepare(model, settings)
        vpaidView
    }

    private suspend fun prepareMraidView(ad: Ad.InLine, linear: Creative.Linear): MraidView {
        // The MRAID markup is downloaded from the first media file's URL on the IO dispatcher
        // before switching to Main.
        val request = NetworkManager.getData(linear.mediaFiles.first().url, settings.httpClientSettings)
        val mraidModel = MraidData(request.await(), linear.vastUrl, ad.extensions)
        return withContext(Dispatchers.Main) {
            val mraidView = MraidView(context)
            // The cast throws ClassCastException unless the settings object is also a
            // MraidSettings.
            mraidView.prepare(mraidModel, settings as MraidSettings)
            mraidView
        }
    }

    /**
     * Needs at least one VIDEO file when a limit is set (last on an empty list throws) and a
     * non-empty list otherwise. Example: bitrates 3000, 1500 and 800 with maxBitrate 1000 sort to
     * [3000, 1500, 800]; the first below the limit is 800 at index 2, so index 1, 1500, is
     * returned. maxBitrate 4000 gives index 0, 3000; maxBitrate 500 finds nothing and returns the
     * last, 800.
     */
    private fun getPreferredBitrateFile(files: List<MediaFile>): MediaFile {
        val qualitySettings = settings.creativeQuality ?: CreativeQuality()
        val (maxWidth, maxHeight, maxBitrate) = qualitySettings
        // Only VIDEO files are ranked; the no-limit branch below takes the first file of the
        // unfiltered list.
        val preferredFiles = files.filter { file ->
            file.fileType == FileType.VIDEO
        }

        return when {
            // The comparison is strict, so a file exactly at maxBitrate does not count as fitting.
            maxBitrate != null -> {
                // Files ordered from the highest bitrate to the lowest
                val sortedFiles = preferredFiles
                    .sortedByDescending { file -> file.bitrate }
                // First file with a bitrate below the limit
                val fittingFile: MediaFile? = sortedFiles
                    .firstOrNull { file -> file.bitrate < maxBitrate }

                // fittingFile is null when nothing fits, and indexOf(null) gives -1 because the
                // list holds no nulls.
                when (val fittingFileIndex: Int = sortedFiles.indexOf(fittingFile)) {
                    // If it didn't find anything with a smaller bitrate, return the last video
                    -1 -> { sortedFiles.last() }
                    0 -> { sortedFiles.first() } // If it's the first one, the selected video will be the first one
                    else -> {
                        // If not the first one, then the selected one will be the one just above the fitting one
                        // to enforce higher quality
                        sortedFiles.getOrNull(fittingFileIndex - 1) ?: files.first()
                    }
                }
            }
            // Used only when no bitrate limit is set; maxHeight must be present but only width is
            // compared.
            maxHeight != null && maxWidth != null -> {
                // Files ordered from the widest to the narrowest
                val sortedFiles = preferredFiles
                    .sortedByDescending { file -> file.width }
                // Get the filters by video size
                val fittingFile: MediaFile? = sortedFiles
                    .firstOrNull { file -> file.width < maxWidth }

                when (val fittingFileIndex: Int = sortedFiles.indexOf(fittingFile)) {
                    // If it didn't find anything with a smaller size, return the last video
                    -1 -> { sortedFiles.last() }
                    0 -> { sortedFiles.first() } // If it's the first one, the selected video will be the first one
                    else -> {
                        // If not the first one, then the selected one will be the one just above the fitting one
                        // to enforce higher quality
                        sortedFiles.getOrNull(fittingFileIndex - 1) ?: files.first()
                    }
                }
            }
            else -> files.first()
        }.also {
            // Logs the chosen file against the configured bitrate limit, which is null when none
            // is set.
            Log.d("SELECTED_VIDEO", "URL: ${it.url} MediaFileBitrate: ${it.bitrate} Bitrate: $maxBitrate")
        }
    }
}
