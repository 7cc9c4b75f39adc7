/*
 * Lets an object render itself as JSON text through a supplied Moshi instance.
 */
package com.dorsaren.core.webview;

import com.squareup.moshi.Moshi;

public interface JsonRepresented
{
    String toJson(final Moshi moshi);
}
