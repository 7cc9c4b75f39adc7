/*
 * Produces random six-digit error codes from 100000 through 999998.
 */
package ru.welsavia.channelone.tv1player.util

import kotlin.random.Random

internal object IdHelper {
    @JvmStatic
    fun generateErrorCode(): String = Random.nextInt(100000, 999999).toString()
}
