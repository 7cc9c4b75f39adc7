package ru.valvoro.interfaces;

import androidx.annotation.Nullable;

/**
 * The free time left in an ad slot, in seconds; null when the slot has no length.
 */
public interface SlotLengthInterface {
    @Nullable Long getCurrentSlotLengthSec();

    /**
     * Takes whole seconds as a plain long, so the length cannot be set back to null through this
     * call.
     */
    void updateSlotLength(long seconds);
}
