/*
 * Wraps a segment load failure as an IOException, keeping the message in the superclass and in a
 * package-visible field.
 */
package com.dorsaren.sdk.webview.exceptions;

import java.io.IOException;

public class SegmentLoadException extends IOException {

    String message;

    public SegmentLoadException(String message){
        super(message);
        this.message = message;
    }
}
