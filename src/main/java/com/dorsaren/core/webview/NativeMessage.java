/*
 * Lets a message produce its JS string form using a supplied Moshi instance.
 */
package com.dorsaren.core.webview;

import com.squareup.moshi.Moshi;

public interface NativeMessage
{
    String toJS(final Moshi moshi);
}
