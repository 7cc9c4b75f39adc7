package ru.welsavia.channelone.tv1player.player

// Confirms every ad request right away
internal object AdConfirmationLambda : (((Boolean) -> Unit) -> Unit) {
    /**
     * Always answers true, so no ad request is ever declined.
     */
    override fun invoke(confirm: (Boolean) -> Unit) = confirm(true)
}
