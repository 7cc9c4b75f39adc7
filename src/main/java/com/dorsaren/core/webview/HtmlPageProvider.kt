/*
 * Supplies a WebView page whose body only loads the configured script, and the fixed base URL the
 * page is loaded under.
 */
package com.dorsaren.core.webview

import com.dorsaren.core.TeleportConfiguration

class HtmlPageProvider(private val configuration: TeleportConfiguration) {
    val page: String
        get() = """
            <body>
            <script src="${configuration.scriptUri}"></script>
            </body>
        """.trimIndent()

    val baseUrl: String
        get() = "https://cdn.teleport.media/"
}
