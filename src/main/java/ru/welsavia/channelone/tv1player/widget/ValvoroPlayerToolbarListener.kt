package ru.welsavia.channelone.tv1player.widget

/** The host's toolbar around the controls: shown and hidden with them. */
interface ValvoroPlayerToolbarListener {
    fun show()

    fun hide()
}
