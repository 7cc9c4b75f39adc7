/*
 * Runs two repeating timers on the IO dispatcher and calls heartbeat or heartbeatTns on the
 * statistic tracker at each tick. Each interval comes from trackingInfo, or is 30 seconds when
 * that info is absent or set to -1. The job handles live in the companion object, so all instances
 * share them. Starting a timer does nothing while its job is active, even a job started by another
 * instance, and stopping cancels whichever job is stored.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.welsavia.channelone.tv1player.util.Loggi

internal class HeartbeatTracker(
    private val valvoroStatisticTracker: ValvoroStatisticTracker? = null
) : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * The delay comes before the emit, so the first tick arrives one full interval after start.
     * The interval is read when the flow is collected, by which time the interval fields declared
     * below are set.
     */
    private val heartbeatFlow: Flow<Nothing?> = flow {
        while (true) {
            delay(heartbeatInterval)
            emit(null)
        }
    }

    private val heartbeatTnsFlow: Flow<Nothing?> = flow {
        while (true) {
            delay(heartbeatTnsInterval)
            emit(null)
        }
    }

    // -1 in the tracking info means "use the default interval"
    private val heartbeatInterval: Long =
        valvoroStatisticTracker?.trackingInfo?.let {
            if (it.heartbeatPeriodMsec != -1L) it.heartbeatPeriodMsec
            else DEFAULT_HEARTBEAT_INTERVAL
        } ?: DEFAULT_HEARTBEAT_INTERVAL

    private val heartbeatTnsInterval: Long =
        valvoroStatisticTracker?.trackingInfo?.let {
            if (it.heartbeatTnsPeriodMsec != -1L) it.heartbeatTnsPeriodMsec
            else DEFAULT_HEARTBEAT_INTERVAL
        } ?: DEFAULT_HEARTBEAT_INTERVAL

    companion object {
        const val DEFAULT_HEARTBEAT_INTERVAL = 30_000L

        const val HEARTBEAT_TAG = "HEARTBEAT"
        const val HEARTBEAT_TNS_TAG = "HEARTBEAT_TNS"

        private var heartbeatJob: Job? = null
        private var heartbeatTnsJob: Job? = null
    }

    fun startHeartbeat() {
        Loggi.d(HEARTBEAT_TAG, "try to start heartbeat")
        // A cancelled or finished job reports isActive false, which lets a stopped heartbeat be
        // restarted.
        if (heartbeatJob == null || heartbeatJob?.isActive == false) {
            heartbeatJob =
                heartbeatFlow.onEach {
                    valvoroStatisticTracker?.heartbeat()
                }
                    .launchIn(this)
            Loggi.d(HEARTBEAT_TAG, "heartbeat started")
        }
    }

    fun stopHeartbeat() {
        Loggi.d(HEARTBEAT_TAG, "try to stop heartbeat")
        heartbeatJob?.cancel()
    }

    fun startHeartbeatTns() {
        Loggi.d(HEARTBEAT_TNS_TAG, "try to start heartbeat tns")
        if (heartbeatTnsJob == null || heartbeatTnsJob?.isActive == false) {
            heartbeatTnsJob =
                heartbeatTnsFlow.onEach {
                    valvoroStatisticTracker?.heartbeatTns()
                }
                    .launchIn(this)
        }
    }

    fun stopHeartbeatTns() {
        Loggi.d(HEARTBEAT_TNS_TAG, "try to stop heartbeat tns")
        heartbeatTnsJob?.cancel()
    }

    fun stopHeartbeats() {
        stopHeartbeat()
        stopHeartbeatTns()
    }

    /**
     * Cancelling marks the job inactive at once, so the restart always goes ahead. The TNS timer
     * then begins anew, with its next tick one full interval away, and keeps ticking until
     * stopped.
     */
    fun sendSingleHeartbeatTns() {
        stopHeartbeatTns()
        startHeartbeatTns()
    }
}
