package ru.valvoro.ctc_android_adsdk.view

fun VASTVideoView.playAd(item: VASTVideoView.PlayerItem) {
    try {
        item.preparePlayerForNewAd()
        item.player.play()
    } catch (e: Exception) {
        // Any exception from preparing or starting playback becomes an onAdError to listeners.
        multicast(PlayErrorNotifier(this))
    }
}
