/*
 * Carries one exclusivity flag as ad metadata, fixed at construction.
 */
package ru.valvoro.interfaces.adstate;

public final class VastAdMeta implements AdMeta {
    private boolean isExclusive;

    public VastAdMeta(boolean isExclusive) {
        this.isExclusive = isExclusive;
    }
}
