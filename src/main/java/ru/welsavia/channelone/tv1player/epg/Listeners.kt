package ru.welsavia.channelone.tv1player.epg

import ru.welsavia.channelone.tv1player.epg.model.ClientProgram
import ru.welsavia.channelone.tv1player.epg.model.Program

/** EPG events inside the SDK. */
interface InternalEpgListener {
    fun newProgramStarted(currentProgram: Program)

    fun onTvisUrlChanged()
}

/** EPG API failures, reported to the tracker. */
interface EpgApiListener {
    /**
     * e may be null. The HTTP code and API URL are always given.
     */
    fun onEpgApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String, e: Throwable?)

    fun onEpgApiParseResponseError(apiUrl: String, e: Throwable?)
}

/** The host app's EPG listener: told when a new programme starts. */
interface EpgListener {
    fun onProgramChanged(program: ClientProgram)

    /**
     * No-op default for hosts that don't follow the EPG.
     */
    object Empty : EpgListener {
        override fun onProgramChanged(program: ClientProgram) {}
    }
}
