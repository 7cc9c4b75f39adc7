/*
 * Finds Cast devices on the local network and starts a receiver app on one of them, running the
 * work in coroutines on the IO dispatcher and the callbacks on the main thread. startDiscovery
 * loops, restarting discovery and republishing the device map whenever its names change.
 * startStream connects, launches the receiver app named by cafSender, sends its start command,
 * then polls until the app stops. stop cancels both jobs and ends discovery.
 */
package ru.welsavia.channelone.tv1player.cast

import su.litvak.chromecast.api.v2.ChromeCast
import su.litvak.chromecast.api.v2.ChromeCasts
import java.net.InetAddress
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welsavia.channelone.tv1player.api.entries.CafSender
import ru.welsavia.channelone.tv1player.util.Loggi

class ChromeCastService(val cafSender: CafSender?) : CoroutineScope {
    private val job = Job()
    private var chromeCastDiscoveryJob: Job? = null
    private var chromeCastStreamJob: Job? = null
    /**
     * Keyed by device name, so two devices that report the same name keep only one entry.
     */
    private var devicesList = hashMapOf<String, ChromeCast>()
    private var onDeviceListChangedListener: ((chromeCastList: List<ChromeCast>) -> Unit)? = null
    var isStreaming: Boolean = false
        private set

    fun startDiscovery(deviceIpAddress: InetAddress) {
        chromeCastDiscoveryJob = launch(Dispatchers.IO) {
            // Each round restarts discovery, waits 5 s for replies, reads the found devices, then
            // pauses 10 s, so a round takes about 15 s. A failed restart skips the read and goes
            // straight to the 10 s pause.
            while (true) {
                if (!isActive) {
                    return@launch
                }
                try {
                    ChromeCasts.restartDiscovery(deviceIpAddress)
                    delay(SEARCH_DEVICES_TIMEOUT)
                } catch (e: Exception) {
                    Loggi.e("CHROMECAST_EXCEPTION", e)
                    delay(REPEAT_SEARCH_TIMEOUT)
                    continue
                }
                try {
                    val foundDevices = ChromeCasts.get().associateByTo(HashMap<String, ChromeCast>()) { it.name }
                    // Only the sets of names are compared, so a ChromeCast object replaced under
                    // the same name does not notify the listener.
                    if (foundDevices.keys != devicesList.keys) {
                        devicesList = foundDevices
                        withContext(Dispatchers.Main) {
                            onDeviceListChangedListener?.invoke(devicesList.values.toList())
                        }
                    }
                } catch (e: Exception) {
                    Loggi.e("CHROMECAST_EXCEPTION", e)
                }
                delay(REPEAT_SEARCH_TIMEOUT)
            }
        }
    }

    fun startStream(chromeCast: ChromeCast, onStarted: () -> Unit, onStopped: () -> Unit) {
        // Without a cafSender there is no receiver id or command to send, so nothing is launched
        // and neither callback runs.
        if (cafSender == null) return
        chromeCastStreamJob = launch(Dispatchers.IO) {
            var started = false
            try {
                chromeCast.connect()
                // onStarted fires right after connecting, before the app launch, so started
                // records that the caller is now owed an onStopped.
                withContext(Dispatchers.Main) { onStarted() }
                started = true
                chromeCast.launchApp(cafSender.receiverId)
                chromeCast.send(
                    cafSender.receiverNamespace,
                    CastRequest(
                        cafSender.commands.start.action,
                        cafSender.commands.start.receiverConfigUrl
                    )
                )
                isStreaming = true
                // Polls every 5 s; the loop ends once no app is running or the query throws.
                while (checkAppIsRunning(chromeCast)) {
                    delay(CHECK_TV_APP_IS_RUNNING_TIMEOUT)
                }
                isStreaming = false
                chromeCastStreamJob = null
                withContext(Dispatchers.Main) { onStopped() }
            } catch (e: Exception) {
                Loggi.e("CHROMECAST_EXCEPTION", e)
                // A failure after onStarted ends the session as the receiver app's end does; a
                // stop() that cancelled the job leaves the ending to its caller.
                if (started && isActive) {
                    isStreaming = false
                    withContext(Dispatchers.Main) { onStopped() }
                }
            }
        }
    }

    fun getDevices(): List<ChromeCast> {
        return devicesList.values.toList()
    }

    fun isAvailableDevices(): Boolean {
        return devicesList.isNotEmpty()
    }

    fun onDeviceListChanged(listener: (List<ChromeCast>) -> Unit) {
        onDeviceListChangedListener = listener
    }

    /**
     * A failed query counts as not running, so a lost connection ends the stream loop instead of
     * retrying it.
     */
    private fun checkAppIsRunning(chromeCast: ChromeCast): Boolean {
        if (cafSender == null) return false
        return try {
            chromeCast.runningApp != null
        } catch (e: Exception) {
            Loggi.e("CHROMECAST_EXCEPTION", e)
            false
        }
    }

    /**
     * Main is only the default; every launch in this class names Dispatchers.IO explicitly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun stop() {
        // isStreaming is cleared here rather than by the stream job, because that job's catch
        // leaves it alone once the job is cancelled.
        isStreaming = false
        chromeCastDiscoveryJob?.cancel()
        chromeCastStreamJob?.cancel()
        launch(Dispatchers.IO) { ChromeCasts.stopDiscovery() }
    }

    companion object {
        private const val SEARCH_DEVICES_TIMEOUT = 5_000L
        private const val REPEAT_SEARCH_TIMEOUT = 10_000L
        private const val CHECK_TV_APP_IS_RUNNING_TIMEOUT = 5_000L
    }
}
