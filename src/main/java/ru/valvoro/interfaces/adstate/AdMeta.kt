package ru.valvoro.interfaces.adstate

/**
 * What a prepared ad block turned out to be: [NoBannerMeta] when it has nothing to show.
 */
interface AdMeta
