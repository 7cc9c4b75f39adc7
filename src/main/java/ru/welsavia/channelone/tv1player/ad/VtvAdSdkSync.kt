/*
 * Wraps a VtvAdSdk so that coroutines can suspend until its callbacks arrive. prepareAd and playAd
 * start the SDK work and then wait on a channel, which onPrepared and onPlayed fill from
 * coroutines on the main dispatcher. release cancels the job, which drops any sends still pending,
 * and then stops and releases the SDK.
 */
package ru.welsavia.channelone.tv1player.ad

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import tv.valvoro.ads.VtvAdSdk
import kotlin.coroutines.CoroutineContext

class VtvAdSdkSync(
    var vtvAdSdk: VtvAdSdk? = null
) : CoroutineScope {
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * These are rendezvous channels, so a send from onPrepared or onPlayed suspends until a
     * matching receive arrives; a callback that comes before the wait is held rather than lost.
     */
    private val onPreparedChannel = Channel<Boolean>()
    private val onPlayedChannel = Channel<Unit>()

    fun onPrepared(hasCreatives: Boolean) {
        launch {
            onPreparedChannel.send(hasCreatives)
        }
    }

    fun onPlayed() {
        launch {
            onPlayedChannel.send(Unit)
        }
    }

    suspend fun prepareAd(): Boolean {
        // With no SDK there is nothing to prepare and no callback to wait for.
        vtvAdSdk?.prepareAd() ?: return false
        return onPreparedChannel.receive()
    }

    suspend fun playAd(freeAdTimeMsec: Long? = null) {
        // With no SDK this returns at once, without waiting for onPlayed.
        vtvAdSdk?.playAd(freeAdTimeMsec) ?: return
        onPlayedChannel.receive()
    }

    fun release() {
        job.cancel()
        vtvAdSdk?.stopAd()
        vtvAdSdk?.release()
    }
}
