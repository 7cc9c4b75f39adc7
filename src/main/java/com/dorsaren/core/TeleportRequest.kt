/*
 * Describes one outgoing request: target URI, method, headers and an optional byte range, with
 * only Post carrying a body.
 */
package com.dorsaren.core

import android.net.Uri

public data class TeleportRequest(
    public val uri: Uri,
    public val httpMethod: HttpMethod,
    public val headers: Map<String, String>,
    public val range: LongRange?
) {
    public sealed class HttpMethod {
        public object Head : HttpMethod()
        public object Get : HttpMethod()
        public class Post(public val body: ByteArray) : HttpMethod()

        /**
         * Gives the class name, e.g. "Get" or "Post".
         */
        override fun toString(): String {
            return this.javaClass.simpleName
        }
    }
}
