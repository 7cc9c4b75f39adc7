/*
 * Sealed set of ad-preparation outcomes: two data-free states, and four cases carrying the AdData,
 * one of which also holds the thrown exception.
 */
package ru.valvoro.ctc_android_adsdk.useCases

import tv.valvoro.ads.entries.AdData

sealed class AdPrepareResult {
    object AdError : AdPrepareResult()
    object Empty : AdPrepareResult()

    data class ErrorWhileUnwrap(val adData: AdData, val exception: Throwable) :
        AdPrepareResult()

    data class EndProcessingAd(val adData: AdData) : AdPrepareResult()
    data class GotWrapperAd(val adData: AdData) : AdPrepareResult()
    data class NoBannerWhileUnwrap(val adData: AdData) : AdPrepareResult()
}
