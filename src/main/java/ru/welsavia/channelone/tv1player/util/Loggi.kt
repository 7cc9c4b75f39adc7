package ru.welsavia.channelone.tv1player.util

import android.util.Log

/**
 * The SDK's log: the first argument is the message, or the tag when more follow; throwables go to
 * the log's throwable slot, other arguments are appended to the message.
 */
object Loggi {
    private const val TAG = "ValvoroSDK"

    @JvmStatic
    fun d(vararg args: Any?) = log(Log.DEBUG, args)

    @JvmStatic
    fun i(vararg args: Any?) = log(Log.INFO, args)

    @JvmStatic
    fun w(vararg args: Any?) = log(Log.WARN, args)

    @JvmStatic
    fun e(vararg args: Any?) = log(Log.ERROR, args)

    private fun log(priority: Int, args: Array<out Any?>) {
        // Only a throwable in last place goes to the stack trace. Throwables elsewhere are dropped
        // from the text.
        val throwable = args.lastOrNull() as? Throwable
        val texts = args.filter { it !is Throwable }.map { it.toString() }
        // ("ADFOX", "msg", e) logs "msg" under tag ADFOX. A single text is logged under
        // ValvoroSDK, and null becomes "null".
        val tag = if (texts.size > 1) texts.first() else TAG
        val message = (if (texts.size > 1) texts.drop(1) else texts).joinToString(" ")
        Log.println(priority, tag, if (throwable != null) message + "\n" + Log.getStackTraceString(throwable) else message)
    }
}
