package ru.welsavia.channelone.tv1player.exceptions

import ru.welsavia.channelone.tv1player.player.model.ErrorId

/** No stream URL left to try. */
class EmptyUrlsQueueException(message: String) : IllegalArgumentException(message)

/** The stream list answer cannot give a stream; errorId says why. */
class StreamFormatInfoException(val errorId: ErrorId, message: String) : IllegalArgumentException(message)

/** The main stream could not be got or played. */
class StreamException(message: String) : Exception(message)
