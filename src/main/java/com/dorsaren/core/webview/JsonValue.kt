/*
 * Wraps a JSON text string, which rawJson returns unchanged and toString shows.
 */
package com.dorsaren.core.webview

class JsonValue(private val jsonString: String) {

    val rawJson: String get() = jsonString

    override fun toString(): String {
        return "JsonValue(value = $jsonString)"
    }

    companion object {
        private val EMPTY = JsonValue("{}")
    }
}
