/*
 * Defines an unchecked exception built from either a message string or an underlying cause.
 */
package com.dorsaren.core;

public final class TeleportRequestException extends RuntimeException
{
    public TeleportRequestException(final String s) {
        super(s);
    }

    public TeleportRequestException(final Throwable t) {
        super(t);
    }
}
