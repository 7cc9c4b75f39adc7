package ru.welsavia.channelone.tv1player.util

import java.io.IOException

/** A request answered with a non-2xx status, or a transport failure given as one (404 / 504). */
class HttpRequestException(val code: Int) : IOException("Http error code: $code")
