/*
 * Holds one ad block's settings and serves them through both the VAST and the MRAID settings
 * interfaces, so one object covers every creative kind. Nearly all getters return constructor
 * values unchanged. Only the ad-show confirmation and the MRAID state can change after
 * construction, through their setters. The same adGoToLinkHandler serves both the show-URL and the
 * play-video handler.
 */
package ru.valvoro.ctc_android_adsdk.adSettings

import android.content.Context
import android.view.ViewGroup
import ru.valvoro.ctc_android_adsdk.AdShowConfirmation
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.MraidState
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.PlacementType
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.SupportedNativeFeature
import ru.valvoro.interfaces.SlotLengthInterface
import ru.valvoro.models.FileType
import ru.valvoro.models.HttpClientSettings
import tv.valvoro.ads.entries.CreativeQuality
import tv.valvoro.ads.listeners.AdOverlayTrackingListener
import tv.valvoro.ads.listeners.AdProcessingListener
import tv.valvoro.ads.listeners.AdsBlockListener

/**
 * The settings of one ad block for every kind of creative (VAST video, VPAID and MRAID), as the
 * SDK's builder assembles them. inlineView and context are read each time they are used.
 */
class ComplexSettings(
    private val inlineView: () -> ViewGroup,
    private val context: () -> Context,
    private val adGoToLinkHandler: (String) -> Unit,
    private val adProcessingListener: AdProcessingListener?,
    private val adOverlayTrackingListener: AdOverlayTrackingListener?,
    private val adsBlockListener: AdsBlockListener?,
    private val httpClientSettings: HttpClientSettings,
    private val ctcIsTvPlayer: Boolean,
    private val isUseMultiVast: Boolean,
    private val isMidrollSkippable: Boolean,
    private var adConfirmation: AdShowConfirmation?,
    private val vastViewOverlayProducer: (() -> VastViewOverlay)?,
    private val mustaches: Map<String, String>,
    private val brackets: Map<String, String>,
    private val isSoftwareRender: Boolean,
    private val creativeQuality: CreativeQuality?,
    private val adProcessingAdapter: AdProcessingListener?,
    private val slotLengthInterface: SlotLengthInterface,
    private val sessionId: String? = null,
    private val fileTypes: Array<FileType> = arrayOf(FileType.VIDEO, FileType.VPAID, FileType.MRAID),
    private var adState: MraidState = MraidState.loading,
    private val placementType: PlacementType = PlacementType.inline,
    private val supportedFeature: Array<SupportedNativeFeature> = emptyArray(),
) : VastSettings, MraidSettings {

    override fun getAdsBlockListener() = adsBlockListener
    override fun getAdProcessingListener() = adProcessingListener
    /**
     * Null unless the builder passes a session id.
     */
    override fun getSessionId() = sessionId
    /**
     * Reports the ctcIsTvPlayer flag under the interface's name.
     */
    override fun isTvPlayer() = ctcIsTvPlayer
    override fun isMultiVastProcessing() = isUseMultiVast
    override fun getValuesForBrackets() = brackets
    override fun getValuesForMustaches() = mustaches
    override fun getCreativeQuality() = creativeQuality
    /**
     * Returns isMidrollSkippable, so the skip flag given here is the midroll one.
     */
    override fun isAdSkippable() = isMidrollSkippable
    /**
     * Returns the function itself, so no view is created or looked up here.
     */
    override fun getInlineView() = inlineView
    override fun getHttpClientSettings() = httpClientSettings
    override fun getSlotLengthInterface() = slotLengthInterface
    /**
     * Replaceable through setAdShowConfirmation, which also accepts null; later reads see the new
     * value.
     */
    override fun getAdShowConfirmation() = adConfirmation
    override fun setAdShowConfirmation(showConfirmation: AdShowConfirmation?) {
        adConfirmation = showConfirmation
    }

    override fun isSoftwareRender() = isSoftwareRender
    override fun getVastTrackingListener() = adOverlayTrackingListener
    /**
     * Returns adProcessingAdapter, not adProcessingListener, so VAST processing and
     * getAdProcessingListener can reach different listeners.
     */
    override fun getVastProcessingListener() = adProcessingAdapter
    /**
     * Defaults to VIDEO, VPAID and MRAID; the same array is returned, so writes through it change
     * this object's value.
     */
    override fun getFileTypes() = fileTypes
    /**
     * The same handler as getPlayVideoHandler: both pass their URL to adGoToLinkHandler.
     */
    override fun getShowUrlHandler() = adGoToLinkHandler
    override fun getVastViewOverlayProducer() = vastViewOverlayProducer

    /**
     * Starts as MraidState.loading unless the builder gives another state; afterwards only
     * setAdState changes it.
     */
    override fun getAdState() = adState
    override fun setAdState(adState: MraidState) {
        this.adState = adState
    }
    override fun getPlacementType() = placementType
    override fun getActivityContext() = context
    override fun getPlayVideoHandler() = adGoToLinkHandler
    /**
     * Empty unless the builder lists features.
     */
    override fun getSupportedFeature() = supportedFeature
}
