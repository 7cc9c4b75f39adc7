/*
 * Keeps one plural resource id, for a count of seconds.
 */
package ru.valvoro.ctc_android_adsdk;

public abstract class R$plurals {
    public static final int seconds = 2131820548;

    public R$plurals() {
    }
}
