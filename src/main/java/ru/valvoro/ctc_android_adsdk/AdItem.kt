package ru.valvoro.ctc_android_adsdk

import ru.valvoro.interfaces.AdView

/**
 * One playable element of an ad block: the block's creatives, or the view itself.
 */
typealias AdItem = AdView
