package ru.valvoro.ctc_android_adsdk

/**
 * Asks the viewer whether to open the advertiser's page and answers through the callback.
 */
typealias AdShowConfirmation = ((Boolean) -> Unit) -> Unit
