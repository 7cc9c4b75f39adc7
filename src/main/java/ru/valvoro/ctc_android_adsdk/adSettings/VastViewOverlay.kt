/*
 * Contract for the view drawn over a VAST ad: the player pushes progress and state into it and
 * gets user actions back through the listener.
 */
package ru.valvoro.ctc_android_adsdk.adSettings

import android.view.View

interface VastViewOverlay {
    val view: View

    /**
     * Receives the position played and the total duration, both in seconds.
     */
    fun updateCounter(position: Double, duration: Double)
    /**
     * Each can* call enables or disables that control.
     */
    fun canSkip(enabled: Boolean)
    fun canClose(enabled: Boolean)
    fun canGoto(enabled: Boolean)
    fun isPlaying(playing: Boolean)
    fun isInteractive(interactive: Boolean)
    fun isLoading(loading: Boolean)
    fun adTitleText(text: String?)
    fun adLinkText(text: String?)
    fun setActionListener(listener: VastViewOverlayListener?)
    fun setTuneMenu(visible: Boolean, token: String, advertiserInfo: String)
}
