/*
 * Declares an empty abstract type with no members or behavior of its own.
 */
package com.belvofen.chromecast.api.v2;

public abstract class Application
{
}
