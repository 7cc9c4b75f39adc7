/*
 * Implements AdMeta with a single exclusivity flag, fixed once by the constructor argument.
 */
package ru.valvoro.tvis.adstate;

import ru.valvoro.interfaces.adstate.AdMeta;

public final class VastAdMeta implements AdMeta {
    private boolean isExclusive;

    public VastAdMeta(boolean isExclusive) {
        this.isExclusive = isExclusive;
    }
}
