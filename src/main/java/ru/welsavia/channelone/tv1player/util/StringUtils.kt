package ru.welsavia.channelone.tv1player.util

import android.util.Base64
import java.security.MessageDigest
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver

object StringUtils {

    /** Fills the API mustaches of a URL taken from the config. */
    @JvmStatic
    fun replaceMustachesInUrl(url: String, apiMustacheResolver: ApiMustacheResolver?): String =
        apiMustacheResolver?.createValidUrl(url) ?: url

    /** Title of the tracked error: its code and what failed. */
    @JvmStatic
    fun createErrorTitle(errorId: ErrorId?): String? = errorId?.let { "${it.errorId}: ${it.title}" }

    /** Lower-case hex SHA-256 of the text's UTF-8 bytes. */
    @JvmStatic
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { String.format("%02x", it) }

    /**
     * The vLight token is base64 of its JSON: this gives that JSON text back; a token that is not
     * base64 gives an empty text.
     */
    @JvmStatic
    fun base64Decode(token: String): String = try {
        // Decoded bytes are read as UTF-8.
        String(Base64.decode(token, Base64.DEFAULT))
    } catch (e: IllegalArgumentException) {
        ""
    }
}
